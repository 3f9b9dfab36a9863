/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.share.processor;

import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.Element;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public interface Processor {
    enum TYPE { INTEGRATION }

    STATUS getStatus();

    /**
     * How a processor ended: the worst type reported, and the messages of the failures reported with it.
     */
    @Getter
    class STATUS {
        public enum TYPE { SUCCEEDED, PARTIALLY_SUCCEEDED, FAILED }

        private TYPE _type;
        private final List<String> _errors = new ArrayList<>();

        public synchronized void update(final TYPE type, final Exception exception) {
            if (_type == null || type.compareTo(_type) > 0) {
                _type = type;
            }
            if (exception != null) {
                _errors.add(String.valueOf(exception.getMessage()));
            }
        }
    }

    interface Inject {
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Logger {
        }
    }

    interface Factory {
        boolean verify(StringMimeType config);

        Processor make(StringMimeType config, String... props);

        ListenableFuture<StringMimeType> getOptions(StringMimeType... parentConfigs);

        String getName();

        String getDescription();

        StringMimeType getOutput();

        String getID();

        TYPE getType();

        void onLoad(File directory);

        List<Element.TYPE> getInputInterests();

        List<Element.TYPE> getOutputInterests();

        interface Inject {
            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.FIELD)
            @interface SystemSettings {
            }

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.FIELD)
            @interface UserSettings {
            }
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.TYPE)
        @interface AlsoKnownAs {
            String value();
        }

        /**
         * A call that the host's user interface can make on a factory or on the processor it made.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Service {
            String name();

            String description() default "";

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.PARAMETER)
            @interface Parameter {
                String name();
            }
        }

        enum Option {
            /**
             * Makes a processor that has failed at once: its configuration can't be used.
             */
            INVALID;

            public Processor make(final StringMimeType config, final String... props) {
                final STATUS status = new STATUS();

                status.update(STATUS.TYPE.FAILED, new IllegalArgumentException("Invalid configuration"));
                return () -> status;
            }
        }
    }
}

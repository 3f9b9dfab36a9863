/*
 * Plays the host for KalturaPlugin from the command line: leading --system and --user flags name
 * settings files, CONFIG holds the plug-in's JSON configuration, and the command picks what runs.
 * main parses the flags, injects the two Settings objects into the plug-in's annotated fields,
 * calls onLoad, and then dispatches. The publish command goes through make, which turns the
 * configuration into a Publisher and injects a logger the same way; unknown commands go through
 * service, which may also call make. service looks for a method annotated as a Service on the
 * plug-in first and on the publisher second, and binds name=value arguments by each parameter's
 * annotated name. Every result is printed as JSON through KalturaClientExample.print.
 */
package examples;

import cattura.publishing.kaltura.KalturaPlugin;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.integration.publisher.Publisher;
import com.cattura.integration.publisher.helpers.mediapackage.MediaPackage;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.TableOfContents;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Does the lecture-capture host's part for the Kaltura plug-in: loads it, injects its settings, and runs one command.
 * <pre>
 * HostExample [--system SETTINGS.json] [--user SETTINGS.json] CONFIG.json
 *             (describe | options | verify | make | publish PACKAGE.json | SERVICE [name=value ...])
 * </pre>
 */
public class HostExample {
    public static void main(final String[] args) throws Exception {
        // Both flags start mapped to empty settings, so a missing flag still yields an empty
        // Settings, and containsKey doubles as the test for whether an argument is a recognised
        // flag.
        final Map<String, Map<String, Object>> settings = new LinkedHashMap<>(Map.of("--system", Map.of(), "--user", Map.of()));
        int next = 0;

        // Consumes flag and file pairs in any order until the first argument that is not a flag; a
        // flag given twice keeps the later file. Example: --user u.json c.json verify leaves next
        // at 2.
        while (next < args.length && settings.containsKey(args[next])) {
            settings.put(args[next], read(Path.of(args[next + 1])));
            next += 2;
        }
        // After the flags, at least CONFIG and a command must remain; with next at 2 that needs
        // four arguments, otherwise the usage goes to stderr and the process exits with status 2.
        if (args.length < next + 2) {
            System.err.println("Usage: HostExample [--system SETTINGS.json] [--user SETTINGS.json] CONFIG.json "
                    + "(describe | options | verify | make | publish PACKAGE.json | SERVICE [name=value ...])");
            System.exit(2);
        }
        final KalturaPlugin plugin = new KalturaPlugin();
        // The settings are injected before onLoad, so the annotated fields already hold them when
        // the plug-in loads; onLoad is given the absolute working directory.
        inject(plugin, Processor.Factory.Inject.SystemSettings.class, new Settings.Default(settings.get("--system")));
        inject(plugin, Processor.Factory.Inject.UserSettings.class, new Settings.Default(settings.get("--user")));
        plugin.onLoad(new File(".").getAbsoluteFile());

        // CONFIG is read for every command, so the file must exist even for describe and options,
        // which never use it.
        final StringMimeType config = new StringMimeType(Files.readString(Path.of(args[next])), "application/json");
        final String command = args[next + 1];
        // Whatever follows the command: the package path for publish, or name=value pairs for a
        // service.
        final List<String> rest = Arrays.asList(args).subList(next + 2, args.length);

        switch (command) {
            case "describe" -> KalturaClientExample.print(Map.of("name", plugin.getName(), "description", plugin.getDescription(),
                    "id", plugin.getID(), "type", plugin.getType(), "inputInterests", plugin.getInputInterests(),
                    "outputInterests", plugin.getOutputInterests()));
            // The options form arrives as JSON text; parsing it first makes print indent it as an
            // object instead of printing one quoted string.
            case "options" -> KalturaClientExample.print(read(plugin.getOptions().get().getContent()));
            case "verify" -> KalturaClientExample.print(plugin.verify(config));
            case "make" -> {
                final Processor processor = plugin.make(config);
                // A processor that is not a Publisher is reported under the INVALID option's name,
                // with its status showing why.
                KalturaClientExample.print(Map.of("processor", processor instanceof Publisher ? processor.getClass().getName()
                        : Processor.Factory.Option.INVALID.name(), "status", processor.getStatus()));
            }
            case "publish" -> KalturaClientExample.print(publish(make(plugin, config), Path.of(rest.get(0))));
            default -> KalturaClientExample.print(service(plugin, config, command, rest));
        }
        // Reached only when the command returned normally; an exception thrown earlier propagates
        // out of main instead of printing a result.
        System.exit(0);
    }

    private static Map<String, Object> read(final Path file) throws Exception {
        return read(Files.readString(file));
    }

    private static Map<String, Object> read(final String json) throws Exception {
        // getOrRethrow throws the parse failure instead of returning it; the raw Map is treated as
        // Map<String, Object> without a check.
        return JSON.JSON.parse(json, Map.class).getOrRethrow();
    }

    /**
     * Sets every field declared on the target's own class that carries the annotation, all to the
     * same value; inherited fields are not scanned, and when nothing matches the call does
     * nothing.
     */
    private static void inject(final Object target, final Class<? extends Annotation> annotation, final Object value) throws Exception {
        for (final Field field : target.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(annotation)) {
                field.setAccessible(true);
                field.set(target, value);
            }
        }
    }

    /**
     * Turns the configuration into a Publisher or throws IllegalArgumentException listing the
     * status errors; the logger goes in by the same annotation scan as the settings, before the
     * caller uses the publisher.
     */
    private static Publisher make(final KalturaPlugin plugin, final StringMimeType config) throws Exception {
        final Processor processor = plugin.make(config);

        if (!(processor instanceof Publisher)) {
            throw new IllegalArgumentException("Invalid configuration: " + processor.getStatus().getErrors());
        }
        inject(processor, Processor.Inject.Logger.class, Logger.getLogger("host"));
        return (Publisher) processor;
    }

    /**
     * Calls the service of that name on the plug-in, or else on the publisher it makes, its parameters by name.
     */
    private static Object service(final KalturaPlugin plugin, final StringMimeType config, final String name, final List<String> arguments) throws Exception {
        // Each argument must contain '=' and is split at its first one, so a=b=c gives a mapped to
        // b=c; the same name given twice makes toMap throw IllegalStateException.
        final Map<String, String> values = arguments.stream().map(argument -> argument.split("=", 2))
                .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1]));
        Object target = plugin;
        Method method = find(plugin, name);

        // A publisher is made only when the plug-in has no service of that name, so services on
        // the plug-in never need a valid configuration.
        if (method == null) {
            target = make(plugin, config);
            method = find(target, name);
        }
        if (method == null) {
            throw new IllegalArgumentException("No service named " + name);
        }
        // Arguments are bound by each parameter's annotated name, not by position. int parameters
        // go through Integer.valueOf, every other parameter receives the raw string, and a name
        // not given on the command line leaves that string null.
        final Object[] parameters = new Object[method.getParameterCount()];
        for (int i = 0; i < parameters.length; i++) {
            final Parameter parameter = method.getParameters()[i];
            final String value = values.get(parameter.getAnnotation(Processor.Factory.Service.Parameter.class).name());
            parameters[i] = parameter.getType() == int.class ? Integer.valueOf(value) : value;
        }
        // Exceptions thrown by the service arrive wrapped in InvocationTargetException.
        return method.invoke(target, parameters);
    }

    /**
     * getMethods covers public methods, inherited ones included; if several share the service
     * name, whichever the stream meets first wins, and if none matches the result is null.
     */
    private static Method find(final Object target, final String name) {
        return Arrays.stream(target.getClass().getMethods())
                .filter(method -> method.isAnnotationPresent(Processor.Factory.Service.class)
                        && method.getAnnotation(Processor.Factory.Service.class).name().equals(name))
                .findFirst().orElse(null);
    }

    /**
     * Runs the publisher on the media package described in the file, as the host would, and returns what it reported.
     */
    private static Map<String, Object> publish(final Publisher publisher, final Path packageFile) throws Exception {
        final Map<String, Object> description = read(packageFile);
        // Relative file names in the package description resolve against the folder that holds the
        // description, not against the working directory.
        final Path folder = packageFile.toAbsolutePath().getParent();
        final MediaPackage mediaPackage = new MediaPackage();

        mediaPackage.setTitle((String) description.get("title"));
        // Tags, source videos and speaker files default to empty when absent; a missing
        // primaryVideo yields null through mediaAsset.
        mediaPackage.setTags((List<String>) description.getOrDefault("tags", List.of()));
        mediaPackage.setPrimaryVideo(mediaAsset((Map<String, Object>) description.get("primaryVideo"), folder));
        // Source videos keep their JSON order in a LinkedHashMap keyed by source ID; the merge
        // function never runs because the keys come from a map and are already unique.
        mediaPackage.setSourceVideos(((Map<String, Map<String, Object>>) description.getOrDefault("sourceVideos", Map.of()))
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, source -> mediaAsset(source.getValue(), folder),
                        (first, second) -> first, LinkedHashMap::new)));
        mediaPackage.setSpeakerFiles(((List<Map<String, Object>>) description.getOrDefault("speakerFiles", List.of())).stream()
                .map(file -> new Asset(folder.resolve((String) file.get("file")).toFile(), (String) file.get("name"),
                        (String) file.get("description"), (String) file.get("fileAlias")))
                .collect(Collectors.toList()));
        // A table of contents is set only when the key exists; otherwise the package keeps
        // whatever a new MediaPackage starts with.
        if (description.containsKey("tableOfContents")) {
            final TableOfContents toc = new TableOfContents();
            for (final Map<String, Object> chapter : (List<Map<String, Object>>) description.get("tableOfContents")) {
                toc.add(new TableOfContents.Entry()
                        .setSourceID((String) chapter.get("sourceID"))
                        .setTimestamp(new TableOfContents.Timestamp(Duration.ofSeconds(((Number) chapter.get("seconds")).longValue())))
                        .setTitle((String) chapter.get("title"))
                        .setContent((String) chapter.get("text"))
                        .setScreenshot(chapter.containsKey("screenshot")
                                ? new Asset(folder.resolve((String) chapter.get("screenshot")).toFile(), (String) chapter.get("screenshot"), null, null)
                                : null));
            }
            mediaPackage.setTableOfContents(toc);
        }
        publisher.setInputMediaPackage(mediaPackage);
        // Only RuntimeException is caught, so a failed upload still yields a report with status
        // FAILED and the exception; when upload returns, the host marks the status SUCCEEDED
        // itself.
        try {
            publisher.upload();
            publisher.getStatus().update(Processor.STATUS.TYPE.SUCCEEDED, null);
        } catch (final RuntimeException exception) {
            publisher.getStatus().update(Processor.STATUS.TYPE.FAILED, exception);
        }
        // A LinkedHashMap keeps the report's keys in this order when it is printed.
        final Map<String, Object> report = new LinkedHashMap<>();
        report.put("messages", publisher.getState().getMessages());
        report.put("progress", publisher.getProgress());
        report.put("outputs", publisher.getOutputs());
        report.put("status", publisher.getStatus());
        report.put("timeoutMillis", publisher.getBaseTimeout());
        return report;
    }

    private static MediaAsset mediaAsset(final Map<String, Object> asset, final Path folder) {
        // A Video part is attached only when width is present, and height is then required as
        // well; the (int) casts on Object unbox only an Integer, so the parser must deliver both
        // values as Integer.
        return asset == null ? null : new MediaAsset(folder.resolve((String) asset.get("file")).toFile(), (String) asset.get("name"),
                asset.containsKey("width") ? new MediaAsset.Video((int) asset.get("width"), (int) asset.get("height")) : null);
    }
}

/*
 * Runs inside a Robolectric test. It reads the first Android plug-in entry of package.json,
 * creates that class by reflection and gives it an AbsSDKInstance that prints global events. Each
 * script line is split on whitespace. A wait line moves real time and the main looper forward
 * together. Any other line is matched by name and argument count to a public @UniJSMethod, and its
 * words are converted to the parameter types. A printing callback is added as the last argument
 * when the method takes one. Results, made objects and failures are printed through format, which
 * renders arrays, collections, maps and public fields recursively.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does uni-app's part for the plug-in, under Robolectric: creates the module that package.json
 * registers, then runs a script of a page's calls (system property script, default
 * examples/demo.txt), one a line: the method's name, then its arguments without the callback
 * ("" for an empty string, a word such as new for an object, which is made and printed after the
 * call). "wait ms" lets that much time pass. Prints "method -> result" for each callback and
 * "event name data" for each global event.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    @Test
    public void run() throws Exception {
        // Only plugins[0] is used. A package.json without _dp_nativeplugin.android.plugins, or
        // with an empty array, makes org.json throw and ends the run before any call.
        JSONObject plugin = new JSONObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        // The plug-in class needs an accessible no-argument constructor and must extend UniModule;
        // otherwise the reflective call or the cast throws.
        UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        // Global events reach the output only because this instance overrides
        // fireGlobalEventCallback to print them.
        module.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication()) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("event " + eventName + " " + format(params));
            }
        };
        System.out.println("module " + plugin.getString("name") + " " + plugin.getString("class"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "examples/demo.txt")))) {
            // A blank line trims to "", which splits into one empty word that the isEmpty check
            // skips. Lines starting with # are skipped too.
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("wait")) {
                pass(Long.parseLong(words[1]));
            } else if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                call(module, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
    }

    /** Lets time pass on real threads and on the main looper alike. */
    private static void pass(long ms) throws InterruptedException {
        // Time passes in steps of 10 ms, so ms is rounded up to a multiple of 10: wait 25 runs
        // three steps, 30 ms in all. Each step sleeps real time for worker threads and idles the
        // paused main looper by the same amount, so its delayed tasks come due.
        for (long passed = 0; passed < ms; passed += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void call(UniModule module, String name, String[] args) {
        // getMethods gives the public methods, inherited ones included. The first method whose
        // name, annotation and argument count match is used, so between overloads with the same
        // count the reflection order decides.
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A trailing UniJSCallback is not counted against the script's words: f(int,
            // UniJSCallback) takes one word.
            boolean hasCallback = types.length > 0 && types[types.length - 1] == UniJSCallback.class;
            if (!method.getName().equals(name) || method.getAnnotation(UniJSMethod.class) == null
                    || types.length - (hasCallback ? 1 : 0) != args.length) {
                continue;
            }
            try {
                Object[] values = new Object[types.length];
                // Objects that convert builds from no-argument constructors are kept here, so they
                // can be printed after the call with whatever state the method left in them.
                List<Object> made = new ArrayList<>();
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(types[i], args[i], made);
                }
                if (hasCallback) {
                    // This prints each time the module invokes it, including later, from another
                    // thread or during a wait.
                    values[args.length] = (UniJSCallback) result -> System.out.println(name + " -> " + format(result));
                }
                method.invoke(module, values);
                if (!hasCallback) {
                    System.out.println(name + " done");
                }
                for (Object object : made) {
                    System.out.println(name + " " + object.getClass().getSimpleName() + " " + format(object));
                }
            } catch (Exception e) {
                // invoke wraps the method's own exception in InvocationTargetException, so its
                // cause is printed. A conversion error such as NumberFormatException has no cause
                // and is printed itself.
                System.out.println(name + " failed: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Returns after the first match even when it failed, so no other overload is tried.
            return;
        }
        System.out.println(name + " -> no such method with " + args.length + " arguments");
    }

    private static int number(String arg) {
        // Accepts decimal or 0x-prefixed hex: 0x1F gives 31. A value above Integer.MAX_VALUE, such
        // as 0xFFFFFFFF, throws NumberFormatException.
        return arg.startsWith("0x") ? Integer.parseInt(arg.substring(2), 16) : Integer.parseInt(arg);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, String arg, List<Object> made) throws Exception {
        if (type == int.class) {
            return number(arg);
        } else if (type == short.class) {
            // The cast narrows without a check: 70000 becomes 4464.
            return (short) number(arg);
        } else if (type == boolean.class) {
            // parseBoolean gives true only for the word true in any case; every other word gives
            // false.
            return Boolean.parseBoolean(arg);
        } else if (type == String.class) {
            // A script line can't hold an empty word, so the two-character word "" stands for the
            // empty string.
            return arg.equals("\"\"") ? "" : arg;
        } else if (type == int[].class) {
            // Values are comma separated without spaces, since the line is split on whitespace:
            // 902750,0x10 gives [902750, 16].
            return Arrays.stream(arg.split(",")).mapToInt(UniAppHost::number).toArray();
        } else if (type.isEnum()) {
            // Needs the constant's exact name; any other word throws IllegalArgumentException.
            return Enum.valueOf((Class) type, arg);
        }
        // Any other type gets a new instance from its no-argument constructor, whatever the word
        // says.
        Object object = type.getDeclaredConstructor().newInstance();
        made.add(object);
        return object;
    }

    private static String format(Object value) {
        // A byte[] prints as uppercase hex without separators: {0x0A, (byte) 0xFF} gives 0AFF.
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } else if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(UniAppHost::format).collect(Collectors.joining(", ", "[", "]"));
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + format(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        } else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        // Any other object prints its public fields recursively, in reflection order. An object
        // with byte[] Epc {0xAA} and short Epclen 1 prints {Epc=AA Epclen=1}.
        StringJoiner fields = new StringJoiner(" ", "{", "}");
        for (Field field : value.getClass().getFields()) {
            try {
                fields.add(field.getName() + "=" + format(field.get(value)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields.toString();
    }
}

/*
 * Gives each test a fresh controller and a simulated module. setUpModule writes the tag lines to a
 * temporary file, points the uhf.module system property at it, and attaches an SDK instance that
 * records every global event. Tests call open first when they need a reader, and use call, hex and
 * epcs to turn callbacks into comparable values.
 */
package com.talvebex.hl.uhf;

import static org.junit.Assert.assertEquals;

import com.uhf.api.cls.Reader;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The module as uni-app joins it, on a simulated module of the tests' own tags. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    /** Tag A: TID and user memory, no passwords; B: access and kill passwords, no TID; C: a temperature tag. */
    static final String A = "AA00000000000000000000A1", B = "BB00000000000000000000B2", C = "CC00000000000000000000C3";
    /**
     * The TIDs of A and C; B's line has "-" instead.
     */
    static final String TID_A = "E2801105200011112222", TID_C = "E2801105200033334444";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final HHWUHFController module = new HHWUHFController();
    /** The data of each uhf_tag_event, in order. */
    final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUpModule() throws IOException {
        // Each line gives EPC, TID, user memory, access and kill passwords, and C's temperature. A
        // has 8 bytes of user memory; B has 4, behind access password 1234ABCD and kill password
        // 0BADF00D; C has none.
        useModule("TEST-UHF 1.1.01\n"
                + A + " " + TID_A + " 0011223344556677 00000000 00000000\n"
                + B + " - 8899AABB 1234ABCD 0BADF00D\n"
                + C + " " + TID_C + " - 00000000 00000000 -12.5\n");
        module.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication()) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                // Any other event name fails the test at once.
                assertEquals("uhf_tag_event", eventName);
                events.add(params);
            }
        };
    }

    void useModule(String description) throws IOException {
        File file = new File(folder.getRoot(), "module.txt");
        Files.write(file.toPath(), description.getBytes());
        // A system property stays set for the whole JVM, so setUpModule sets it again before every
        // test.
        System.setProperty("uhf.module", file.getPath());
    }

    /** Calls a module method and gives what it called back, which it must do exactly once. */
    static Object call(Consumer<UniJSCallback> method) {
        List<Object> results = new ArrayList<>();
        // Collects only callbacks made during the call. One that comes later leaves the list empty
        // and fails the size check.
        method.accept(results::add);
        assertEquals(1, results.size());
        return results.get(0);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** The EPCs of a list of tags, comma separated. */
    static String epcs(Object tags) {
        List<String> epcs = new ArrayList<>();
        for (Object tag : (List<?>) tags) {
            // Every element must be a Reader.TAGINFO; another type throws ClassCastException.
            epcs.add(hex(((Reader.TAGINFO) tag).Epc));
        }
        return String.join(",", epcs);
    }

    void open() {
        assertEquals(true, call(module::initUhf));
    }
}

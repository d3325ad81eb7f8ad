/*
 * Exposes a handheld UHF RFID reader to JavaScript: each @UniJSMethod wraps one UHFRManager call,
 * returns early when no reader is open, and reports success or a neutral default (false, -1, "",
 * an empty array or list) through the callback. initUhf must run first to obtain the manager and
 * choose the beep mode, and closeUhf releases it. Continuous inventory is state shared by four
 * start methods and stopInventory: inventoryFlag, a fresh scheduled executor that runs one of
 * three Runnables about every millisecond, and an optional CountDownTimer that calls stopInventory
 * when it expires. Tag lists and the stop notice both go out as the global event "uhf_tag_event",
 * tag lists optionally with a throttled beep. Every @UniJSMethod except setDebuggable runs inside
 * synchronized (this), so reader commands from the JS side never interleave.
 */
package com.talvebex.hl.uhf;

import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.handheld.uhfr.UHFRManager;
import com.uhf.api.cls.R2000_calibration;
import com.uhf.api.cls.Reader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Module object created per uni SDK instance. All reader state lives in its fields, and the inner
 * Runnable classes read the same fields from executor threads.
 */
public class HHWUHFController extends UniModule {
    /**
     * Null until initUhf gets an instance and again after closeUhf. Volatile because the inventory
     * Runnables read it on executor threads without taking the module lock, and they must see the
     * latest assignment.
     */
    public volatile UHFRManager mManager;
    /**
     * Loaded in initUhf from the module context. voiceTips plays sound 1 through it, so a voice
     * inventory needs a successful initUhf first.
     */
    private SoundPoolMgr mSoundPoolMgr;

    public final String TAG = "HHWUHFController";

    /**
     * Written by setDebuggable without the lock and read by log() on executor threads, hence
     * volatile. When false, every log call is a no-op.
     */
    public volatile boolean mDebugFlag = false;

    /**
     * Writes at error level, and only while mDebugFlag is set. The message is the method name, a
     * comma and a space, then the content.
     */
    public void log(String methodName, String content) {
        if (mDebugFlag) {
            Log.e(TAG, methodName + ", " + content);
        }
    }

    /**
     * Switches this module's logging and the reader library's own debug output together, then
     * always calls back true. It takes no lock because it only sets flags.
     */
    @UniJSMethod(uiThread = false)
    public void setDebuggable(boolean flag, UniJSCallback callback) {
        mDebugFlag = flag;
        UHFRManager.setDebuggable(flag);
        callback.invoke(true);
    }

    /**
     * Gets the reader singleton and, on success, derives the beep mode from the hardware string
     * and loads the sound pool before calling back true. On failure it calls back false first,
     * then powers the module down over the serial port. Calling it again replaces mManager with
     * whatever getInstance returns at that time.
     */
    @UniJSMethod(uiThread = false)
    public void initUhf(UniJSCallback callback) {
        log("initUhf", "这是新的jar包");
        synchronized (this) {
            // getInstance can return null, and the null check below depends on that.
            mManager = UHFRManager.getInstance();

            log("initUhf", "init mManager");
            if (mManager == null) {
                log("initUhf", "init failed");
                callback.invoke(false);

                // open the module's serial port, switch its 5V power off, then close the port
                SerialPort serialPort = null;
                try {
                    // The constructor may throw IOException. serialPort then stays null, the
                    // power-off below still runs, and only the close is skipped.
                    serialPort = new SerialPort(11, 115200, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The power-off goes through a separate no-argument SerialPort, so it runs whether
                // or not the port above opened.
                new SerialPort().power_5Voff();
                if (serialPort != null) {
                    serialPort.close();
                }
                // mManager stays null here, so every later call takes its null branch until
                // initUhf succeeds.
                return;
            }

            // Only two hardware strings change type. One containing "1.1.01" gives 0, one
            // containing "1.1.02" gives 1, and a null or any other string keeps the current value
            // (initially 1). For example, a string containing "1.1.01" selects the per-tag beep
            // loop in voiceTips for timed-read inventories.
            String hardware = mManager.getHardware();
            if (hardware != null && hardware.contains("1.1.01")) {
                type = 0;
            } else if (hardware != null && hardware.contains("1.1.02")) {
                type = 1;
            }
            log("initUhf", "type: " + type);


            // This must happen before any inventory started with isVoice true, since voiceTips
            // calls mSoundPoolMgr unconditionally.
            mSoundPoolMgr = SoundPoolMgr.getInstance(mUniSDKInstance.getContext());

            log("initUhf", "init success");
            callback.invoke(true);
        }
    }

    /**
     * Stops a running inventory, closes the reader, pauses 80 ms, calls back true and only then
     * clears mManager. A second closeUhf finds mManager null and calls back false.
     */
    @UniJSMethod(uiThread = false)
    public void closeUhf(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                // A running inventory is stopped while its passes can still reach the reader;
                // close() then ends any hardware reading.
                if (inventoryFlag) {
                    // stopInventory synchronizes on the same object, and Java monitors are
                    // reentrant, so this nested call does not block. Passing false skips
                    // asyncStopReading even if the loop was started in hardware mode.
                    stopInventory(false);
                }
                mManager.close();

                log("closeUhf", "close mManager");

                try {
                    // The pause happens while the module lock is still held, so no other reader
                    // call can start until 80 ms after close() returns. An interrupt only prints
                    // the trace and the close continues.
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                callback.invoke(true);
                // Cleared after the callback. Calls that were waiting on the lock then see null
                // and return their defaults.
                mManager = null;

                log("closeUhf", "close success");
            } else {
                log("closeUhf", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getHardware(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getHardware", "get hardware info");
                String s = mManager.getHardware();
                if (s != null) {
                    callback.invoke(s);
                } else {
                    callback.invoke("");
                    log("getHardware", "get hardware info failed");
                }
            } else {
                log("getHardware", "mManager is null");
                callback.invoke("");
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void setPower(int dbm, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setPower", "set uhf power: " + dbm);
                Reader.READER_ERR er = mManager.setPower(dbm, dbm);
                if (er == Reader.READER_ERR.MT_OK_ERR) {
                    callback.invoke(true);
                    log("setPower", "set uhf power success");
                } else {
                    callback.invoke(false);
                    log("setPower", "set uhf power failed, err: " + er);
                }
            } else {
                log("setPower", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void getPower(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getPower", "get uhf power");
                int[] powerArr = mManager.getPower();
                if (powerArr == null) {
                    callback.invoke(-1);
                    log("getPower", "get uhf power failed");
                } else {
                    callback.invoke(powerArr[0]);
                    log("getPower", "get uhf power success");
                }
            } else {
                log("getPower", "mManager is null");
                callback.invoke(-1);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void setRegion(Reader.Region_Conf conf, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setRegion", "set uhf region: " + conf);
                Reader.READER_ERR er = mManager.setRegion(conf);
                if (er == Reader.READER_ERR.MT_OK_ERR) {
                    callback.invoke(true);
                    log("setRegion", "set uhf region success");
                } else {
                    callback.invoke(false);
                    log("setRegion", "set uhf region failed, err: " + er.name());
                }
            } else {
                log("setRegion", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getRegion(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getRegion", "get uhf region");
                Reader.Region_Conf region = mManager.getRegion();
                if (region != null) {
                    callback.invoke(region.value());
                    log("getRegion", "get uhf region success");
                } else {
                    callback.invoke(-1);
                    log("getRegion", "get uhf region failed");
                }
            } else {
                log("getRegion", "mManager is null");
                callback.invoke(-1);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getFrequencyPoints(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getFrequencyPoints", "get uhf frequency");
                int[] fArr = mManager.getFrequencyPoints();
                if (fArr != null) {
                    callback.invoke(fArr);
                    log("getFrequencyPoints", "get uhf frequency success");
                } else {
                    callback.invoke(new int[0]);
                    log("getFrequencyPoints", "get uhf frequency failed");
                }
            } else {
                log("getFrequencyPoints", "mManager is null");
                callback.invoke(new int[0]);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void setFrequencyPoints(int[] frequency, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setFrequencyPoints", "set uhf frequency");
                Reader.READER_ERR er = mManager.setFrequencyPoints(frequency);
                if (er == Reader.READER_ERR.MT_OK_ERR) {
                    callback.invoke(true);
                    log("setFrequencyPoints", "set uhf frequency success");
                } else {
                    callback.invoke(false);
                    log("setFrequencyPoints", "set uhf frequency failed, err: " + er.name());
                }
            } else {
                log("setFrequencyPoints", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void setGen2session(int session, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setGen2session", "set uhf gen2 session");
                boolean result = mManager.setGen2session(session);
                if (result) {
                    callback.invoke(true);
                    log("setGen2session", "set uhf gen2 session success");
                } else {
                    callback.invoke(false);
                    log("setGen2session", "set uhf gen2 session failed");
                }
            } else {
                log("setGen2session", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getGen2session(UniJSCallback callback) {
        synchronized (this) {
            int gen2session = -1;

            if (mManager != null) {
                log("getGen2session", "get uhf gen2 session");
                try {
                    gen2session = mManager.getGen2session();
                } catch (Exception e) {
                    e.printStackTrace();
                    log("getGen2session", "get uhf gen2 session failed, err: " + e.getMessage());
                }
                callback.invoke(gen2session);
                log("getGen2session", "get uhf gen2 session finish");
            } else {
                log("getGen2session", "mManager is null");
                callback.invoke(-1);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void setGen2Tar(int tar, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setGen2Tar", "set uhf gen2 target");
                boolean result = false;
                try {
                    result = mManager.setTarget(tar);
                } catch (Exception e) {
                    e.printStackTrace();
                    log("setGen2Tar", "set uhf gen2 target failed, err: " + e.getMessage());
                }
                if (result) {
                    callback.invoke(true);
                    log("setGen2Tar", "set uhf gen2 target success");
                } else {
                    callback.invoke(false);
                    log("setGen2Tar", "set uhf gen2 target failed");
                }
            } else {
                log("setGen2Tar", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getGen2Tar(UniJSCallback callback) {
        synchronized (this) {
            int target = -1;
            if (mManager != null) {
                log("getGen2Tar", "get uhf gen2 target");
                try {
                    target = mManager.getTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    log("getGen2Tar", "get uhf gen2 target failed, err: " + e.getMessage());
                }

                callback.invoke(target);
                log("getGen2Tar", "get uhf gen2 target finish");
            } else {
                log("getGen2Tar", "mManager is null");
                callback.invoke(-1);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void setInventoryFilter(String filter_data, int Filter_bitOffset, int Filter_bitLen, boolean Filter_match, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setInventoryFilter", "set uhf inventory filter");
                boolean result = mManager.setInventoryFilter(Tools.HexString2Bytes(filter_data), Filter_bitOffset, Filter_bitLen, Filter_match);
                if (result) {
                    callback.invoke(true);
                    log("setInventoryFilter", "set uhf inventory filter success");
                } else {
                    callback.invoke(false);
                    log("setInventoryFilter", "set uhf inventory filter failed");
                }
            } else {
                log("setInventoryFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void setCancleInventoryFilter(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setCancleInventoryFilter", "set uhf cancel inventory filter");
                boolean result = mManager.setCancleInventoryFilter();
                if (result) {
                    callback.invoke(true);
                    log("setCancleInventoryFilter", "set uhf cancel inventory filter success");
                } else {
                    callback.invoke(false);
                    log("setCancleInventoryFilter", "set uhf cancel inventory filter failed");
                }
            } else {
                log("setCancleInventoryFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void ReadTagLED(int loop_count, short scene, short band, R2000_calibration.TagLED_DATA LED_data) {
        synchronized (this) {
            if (mManager != null) {
                log("ReadTagLED", "read led tag info");
                Reader.READER_ERR er = mManager.ReadTagLED(loop_count, scene, band, LED_data);
                if (er == Reader.READER_ERR.MT_OK_ERR) {
                    log("ReadTagLED", "read led tag info success");
                } else {
                    log("ReadTagLED", "read led tag info failed, err: " + er.name());
                }
            } else {
                log("ReadTagLED", "mManager is null");
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void setFastID(boolean flag, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setFastID", "set uhf fasttid mode");
                boolean ret = mManager.setFastID(flag);
                if (ret) {
                    callback.invoke(true);
                    log("setFastID", "set uhf fasttid mode success");
                } else {
                    callback.invoke(false);
                    log("setFastID", "set uhf fasttid mode failed");
                }

            } else {
                log("setFastID", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    /**
     * enterTime is stamped when an inventory loop starts and outTime when stopInventory finishes.
     * Their difference is logged in milliseconds: a start at 10000 and a stop at 13500 logs 3500.
     */
    public long enterTime, outTime;

    /**
     * Default thread factory shared by the executors created in this class.
     */
    public final ThreadFactory threadFactory = Executors.defaultThreadFactory();
    public ScheduledExecutorService mDelayExecutorService = new ScheduledThreadPoolExecutor(3, threadFactory);
    /**
     * Replaced by a new pool on every inventory start and shut down by stopInventory. It is not
     * null-checked at start, because inventoryFlag already prevents a second start.
     */
    public ScheduledExecutorService mScheduledExecutorService;


    @UniJSMethod(uiThread = false)
    public void startInventory(int dbm, int session, boolean useHardware, int inventory_timer, boolean isVoice, UniJSCallback callback) {
        synchronized (this) {
            // Calls back false when no reader is open or another inventory loop is already
            // running. inventoryFlag allows only one loop at a time across all start methods.
            if (mManager == null || inventoryFlag) {
                log("startInventory", "mManager is null");
                callback.invoke(false);
                return;
            }

            log("startInventory", "set uhf power: " + dbm);
            Reader.READER_ERR er = mManager.setPower(dbm, dbm);

            if (er != Reader.READER_ERR.MT_OK_ERR) {
                callback.invoke(false);
                log("startInventory", "set uhf power failed, err: " + er);
                return;
            }

            log("startInventory", "set uhf gen2 session: " + session);
            boolean result = mManager.setGen2session(session);
            if (!result) {
                callback.invoke(false);
                log("startInventory", "set uhf gen2 session failed");
                return;
            }

            log("startInventory", "start");
            // Set under the lock before the loop is scheduled. A second start or a stop sees the
            // new state only after this call has finished.
            inventoryFlag = true;

            // Ten core threads, but scheduleWithFixedDelay never runs one task concurrently with
            // itself. Each pass starts only after the previous pass ends.
            mScheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory);

            if (useHardware) {
                // Hardware mode starts the reader's own continuous read. The option is chosen from
                // the session now on the reader: 0x10 when it reports 1 and 0 otherwise, so
                // session 1 leads to asyncStartReading(0x10). The same rule recurs wherever async
                // reading is restarted.
                if (mManager.getGen2session() == 1) {
                    mManager.asyncStartReading(0x10);
                } else {
                    mManager.asyncStartReading(0);
                }
                log("startInventory", "inventory async start");
            }

            enterTime = SystemClock.elapsedRealtime();
            // Initial delay 0 and a 1 ms gap after each pass. The real rate is set by the reader
            // call inside the pass, which in timed mode blocks for its 50-unit timeout.
            mScheduledExecutorService.scheduleWithFixedDelay(new InventoryRunnable(useHardware, isVoice), 0, 1, TimeUnit.MILLISECONDS);

            // A timer of zero or less runs the loop until stopInventory is called. The callback
            // reports true at once.
            if (inventory_timer <= 0) {
                log("startInventory", "no timer");
                callback.invoke(true);
                return;
            }

            // Counts down inventory_timer milliseconds. Ticks every 1000 ms only log, so 5000 logs
            // about four ticks before onFinish stops the loop roughly five seconds after start.
            mCountDownTimer = new CountDownTimer(inventory_timer, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    log("countdown", "millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // Cleared before stopping, so stopInventory finds no timer left to cancel.
                    mCountDownTimer = null;
                    log("countdown", "finish");
                    // Passes the captured useHardware so the stop also ends the hardware read that
                    // this start began.
                    stopInventory(useHardware);
                }
            };
            mCountDownTimer.start();
            // Reached only when a timer was created, so true is reported after both the loop and
            // the timer are running.
            callback.invoke(true);
            log("startInventory", "end");
        }
    }

    private CountDownTimer mCountDownTimer;


    @UniJSMethod(uiThread = false)
    public void startEpcTidInventory(int inventory_timer, boolean isVoice) {
        synchronized (this) {
            if (mManager == null || inventoryFlag) {
                log("startEpcTidInventory", "mManager is null");
                return;
            }

            log("startEpcTidInventory", "start");
            inventoryFlag = true;

            mScheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory);

            enterTime = SystemClock.elapsedRealtime();
            mScheduledExecutorService.scheduleWithFixedDelay(new EpcTidInventoryRunnable(isVoice), 0, 1, TimeUnit.MILLISECONDS);

            if (inventory_timer <= 0) {
                log("startEpcTidInventory", "no timer");
                return;
            }

            mCountDownTimer = new CountDownTimer(inventory_timer, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    log("countdown", "millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    mCountDownTimer = null;
                    log("countdown", "finish");
                    stopInventory(false);
                }
            };
            mCountDownTimer.start();

            log("startEpcTidInventory", "end");
        }
    }

    @UniJSMethod(uiThread = false)
    public void startInventory(boolean useHardware, int inventory_timer, boolean isVoice) {
        synchronized (this) {
            if (mManager == null || inventoryFlag) {
                log("startInventory", "mManager is null");
                return;
            }

            log("startInventory", "start");
            inventoryFlag = true;

            mScheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory);

            if (useHardware) {
                if (mManager.getGen2session() == 1) {
                    mManager.asyncStartReading(0x10);
                } else {
                    mManager.asyncStartReading(0);
                }
                log("startInventory", "inventory async start");
            }

            enterTime = SystemClock.elapsedRealtime();
            mScheduledExecutorService.scheduleWithFixedDelay(new InventoryRunnable(useHardware, isVoice), 0, 1, TimeUnit.MILLISECONDS);

            if (inventory_timer <= 0) {
                log("startInventory", "no timer");
                return;
            }

            mCountDownTimer = new CountDownTimer(inventory_timer, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    log("countdown", "millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    mCountDownTimer = null;
                    log("countdown", "finish");
                    stopInventory(useHardware);
                }
            };
            mCountDownTimer.start();

            log("startInventory", "end");
        }
    }

    @UniJSMethod(uiThread = false)
    public void startYueHeInventory(int inventory_timer, boolean isVoice, UniJSCallback callback) {
        synchronized (this) {
            if (mManager == null || inventoryFlag) {
                log("startYueHeInventory", "mManager is null");
                callback.invoke(false);
                return;
            }

            inventoryFlag = true;

            mScheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory);

            enterTime = SystemClock.elapsedRealtime();
            mScheduledExecutorService.scheduleWithFixedDelay(new InventoryYueHeRunnable(isVoice), 0, 1, TimeUnit.MILLISECONDS);

            if (inventory_timer <= 0) {
                log("startYueHeInventory", "no timer");
                callback.invoke(true);
                return;
            }

            mCountDownTimer = new CountDownTimer(inventory_timer, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    log("countdown", "millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    mCountDownTimer = null;
                    log("countdown", "finish");
                    stopInventory(false);
                }
            };
            mCountDownTimer.start();
            callback.invoke(true);
            log("startYueHeInventory", "end");
        }
    }


    /**
     * Volatile because it is checked and set under the lock but also read in closeUhf's path. True
     * from a successful start until stopInventory, it makes both a second start and a stop with
     * nothing running return early.
     */
    private volatile boolean inventoryFlag = false;

    @UniJSMethod(uiThread = false)
    public void stopInventory(boolean useHardware) {
        synchronized (this) {
            if (mManager == null || !inventoryFlag) {
                log("stopInventory", "mManager is null");
                return;
            }

            log("stopInventory", "start");

            if (mScheduledExecutorService != null) {
                // shutdown() drops the periodic task but lets a pass that is already running
                // finish. Waiting for that pass keeps its uhf_tag_event before the stop event
                // fired below.
                mScheduledExecutorService.shutdown();
                try {
                    // Waits at most one second. If a pass is still inside a reader call after
                    // that, the stop goes on anyway. An interrupt only prints the trace.
                    mScheduledExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (useHardware) {
                // Done after the executor has stopped, so no further pass calls
                // tagInventoryRealTime on a reader whose async read has ended.
                mManager.asyncStopReading();
            }

            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }

            // inventoryFlag is already false when the stop event fires, so a start requested in
            // response to that event is accepted once the lock is released.
            inventoryFlag = false;
            outTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventMap = new HashMap<>(1);
            eventMap.put("inventory_event", "stopInventory");
            // Without an SDK instance the state is still fully reset, but no stop event is sent
            // and the elapsed time is not logged.
            if (mUniSDKInstance == null) {
                log("Inventory run", "mUniSDKInstance is not init");
                return;
            }
            // Uses the same event name as the tag batches. Listeners tell them apart by the key:
            // "inventory_event" here, "tag_info_list" for tags.
            mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", eventMap);
            log("stopInventory", "custime: " + (outTime - enterTime));

            log("stopInventory", "end");
        }
    }


    @UniJSMethod(uiThread = false)
    public void tagInventoryByTimer(short timer, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("tagInventoryByTimer", "single inventory, timeout: " + timer);
                List<Reader.TAGINFO> tagInfoList = mManager.tagInventoryByTimer(timer);
                if (tagInfoList == null) {
                    log("tagInventoryByTimer", "single inventory err");
                    tagInfoList = new ArrayList<>();
                }

                callback.invoke(tagInfoList);
                log("tagInventoryByTimer", "single inventory finish");
            } else {
                log("tagInventoryByTimer", "mManager is null");
                callback.invoke(new ArrayList<>());
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void tagEpcTidInventoryByTimer(short timer, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("tagEpcTidInventoryByTimer", "single inventory epc&tid, timeout: " + timer);
                List<Reader.TAGINFO> tagInfoList = mManager.tagEpcTidInventoryByTimer(timer);
                if (tagInfoList == null) {
                    log("tagEpcTidInventoryByTimer", "single inventory epc&tid err");
                    tagInfoList = new ArrayList<>();
                }

                callback.invoke(tagInfoList);
                log("tagEpcTidInventoryByTimer", "single inventory epc&tid finish");
            } else {
                log("tagEpcTidInventoryByTimer", "mManager is null");
                callback.invoke(new ArrayList<>());
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void tagEpcOtherInventoryByTimer(short timer, int Src_bank, int addr, int len, String filter_data, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("tagEpcOtherInventoryByTimer", "single inventory epc&other, timeout: " + timer);
                List<Reader.TAGINFO> tagInfoList = mManager.tagEpcOtherInventoryByTimer(timer, Src_bank, addr, len, Tools.HexString2Bytes(filter_data));
                if (tagInfoList == null) {
                    log("tagEpcOtherInventoryByTimer", "single inventory epc&other err");
                    tagInfoList = new ArrayList<>();
                }

                callback.invoke(tagInfoList);
                log("tagEpcOtherInventoryByTimer", "single inventory epc&other finish");
            } else {
                log("tagEpcOtherInventoryByTimer", "mManager is null");
                callback.invoke(new ArrayList<>());
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void asyncStartReading(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("asyncStartReading", "asyncStartReading");

                Reader.READER_ERR err = mManager.asyncStartReading();
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("asyncStartReading", "asyncStartReading success");
                    callback.invoke(true);
                } else {
                    log("asyncStartReading", "asyncStartReading failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("asyncStartReading", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void asyncStartReading(int session, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("asyncStartReading", "asyncStartReading");

                Reader.READER_ERR err = mManager.asyncStartReading(session);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("asyncStartReading", "asyncStartReading success");
                    callback.invoke(true);
                } else {
                    log("asyncStartReading", "asyncStartReading failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("asyncStartReading", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void asyncStopReading(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("asyncStopReading", "asyncStopReading");

                Reader.READER_ERR err = mManager.asyncStopReading();
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("asyncStopReading", "asyncStopReading success");
                    callback.invoke(true);
                } else {
                    log("asyncStopReading", "asyncStopReading failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("asyncStopReading", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void tagInventoryRealTime(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("tagInventoryRealTime", "async get tag info");
                List<Reader.TAGINFO> tagInfoList = mManager.tagInventoryRealTime();

                if (tagInfoList == null) {
                    mManager.asyncStopReading();

                    if (mManager.getGen2session() == 1) {
                        mManager.asyncStartReading(0x10);
                    } else {
                        mManager.asyncStartReading(0);
                    }
                    tagInfoList = new ArrayList<>();
                }

                callback.invoke(tagInfoList);
                log("tagInventoryRealTime", "async get tag info finish");
            } else {
                log("tagInventoryRealTime", "mManager is null");
                callback.invoke(new ArrayList<>());
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getTagData(int Bank, int Addr, int len, String psw, short Timer, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {

                byte[] pData = new byte[len];

                log("getTagData", "get tag data");
                Reader.READER_ERR err = mManager.getTagData(Bank, Addr, len, pData, Tools.HexString2Bytes(psw), Timer);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("getTagData", "get tag data success");
                    callback.invoke(pData);
                } else {
                    log("getTagData", "get tag data failed, err: " + err.name());
                    callback.invoke(new byte[0]);
                }
            } else {
                log("getTagData", "mManager is null");
                callback.invoke(new byte[0]);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void getTagDataByFilter(int Bank, int Addr, int wordCount, String psw, short Timer, String filter_data, int Filter_bitOffset, int Filter_bitLen, boolean Filter_match,
                                   UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getTagDataByFilter", "get tag data by filter");
                byte[] pData = mManager.getTagDataByFilter(Bank, Addr, wordCount, Tools.HexString2Bytes(psw), Timer, Tools.HexString2Bytes(filter_data), Filter_bitOffset, Filter_bitLen, Filter_match);
                if (pData != null) {
                    log("getTagDataByFilter", "get tag data by filter success");
                    callback.invoke(pData);
                } else {
                    log("getTagDataByFilter", "get tag data by filter failed err");
                    callback.invoke(new byte[0]);
                }
            } else {
                log("getTagDataByFilter", "mManager is null");
                callback.invoke(new byte[0]);
            }
        }

    }


    @UniJSMethod(uiThread = false)
    public void writeTagData(int Bank, int Addr, String password, int write_len, String write_data, short Timer, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("writeTagData", "write tag data");
                Reader.READER_ERR err = mManager.writeTagData((char) Bank, Addr, Tools.HexString2Bytes(password), write_len, Tools.HexString2Bytes(write_data), Timer);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("writeTagData", "write tag data success");
                    callback.invoke(true);
                } else {
                    log("writeTagData", "write tag data failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("writeTagData", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void writeTagDataByFilter(int Bank, int Addr, String password, int write_len, String write_data, short Timer, String filter_data, int Filter_bitOffset, int Filter_bitLen, boolean Filter_match,
                                     UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("writeTagDataByFilter", "write tag data by filter");
                Reader.READER_ERR err = mManager.writeTagDataByFilter((char) Bank, Addr, Tools.HexString2Bytes(password), write_len, Tools.HexString2Bytes(write_data), Timer, Tools.HexString2Bytes(filter_data), Filter_bitOffset, Filter_bitLen, Filter_match);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("writeTagDataByFilter", "write tag data by filter success");
                    callback.invoke(true);
                } else {
                    log("writeTagDataByFilter", "write tag data by filter failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("writeTagDataByFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void writeTagEPC(String password, String epc, short Timer, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("writeTagEPC", "write tag epc");
                Reader.READER_ERR err = mManager.writeTagEPC(Tools.HexString2Bytes(password), Tools.HexString2Bytes(epc), Timer);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("writeTagEPC", "write tag epc success");
                    callback.invoke(true);
                } else {
                    log("writeTagEPC", "write tag epc failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("writeTagEPC", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void writeTagEPCByFilter(String password, String epc, short Timer, String filter_data, int Filter_bitOffset, int Filter_bitLen, boolean Filter_match,
                                    UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("writeTagEPCByFilter", "write tag epc by filter");

                Reader.READER_ERR err = mManager.writeTagEPCByFilter(Tools.HexString2Bytes(password), Tools.HexString2Bytes(epc), Timer, Tools.HexString2Bytes(filter_data), Filter_bitOffset, Filter_bitLen, Filter_match);
                if (err == Reader.READER_ERR.MT_OK_ERR) {

                    log("writeTagEPCByFilter", "write tag epc by filter success");

                    callback.invoke(true);
                } else {
                    log("writeTagEPCByFilter", "write tag epc by filter failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("writeTagEPCByFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    /**
     * Maps the single-bit codes 0x01, 0x02, 0x04, 0x08 and 0x10 to lock objects. For example, 0x04
     * gives LOCK_OBJECT_BANK1. Combined codes such as 0x05 and all other values return null, which
     * the lock methods reject.
     */
    public Reader.Lock_Obj getLockObject(int id) {
        switch (id) {
            case 0x01: {
                return Reader.Lock_Obj.LOCK_OBJECT_KILL_PASSWORD;
            }
            case 0x02: {
                return Reader.Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD;
            }
            case 0x04: {
                return Reader.Lock_Obj.LOCK_OBJECT_BANK1;
            }
            case 0x08: {
                return Reader.Lock_Obj.LOCK_OBJECT_BANK2;
            }
            case 0x10: {
                return Reader.Lock_Obj.LOCK_OBJECT_BANK3;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Maps only the eleven listed codes to lock types. For example, 0x0C gives BANK2_PERM_LOCK,
     * while an unlisted code such as 0x01 returns null and makes the lock methods call back false.
     */
    public Reader.Lock_Type getLockType(int id) {
        switch (id) {
            case 0x00: {
                return Reader.Lock_Type.KILL_PASSWORD_UNLOCK;
            }
            case 0x02: {
                return Reader.Lock_Type.BANK3_LOCK;
            }
            case 0x03: {
                return Reader.Lock_Type.BANK3_PERM_LOCK;
            }
            case 0x08: {
                return Reader.Lock_Type.BANK2_LOCK;
            }
            case 0x0C: {
                return Reader.Lock_Type.BANK2_PERM_LOCK;
            }
            case 0x20: {
                return Reader.Lock_Type.BANK1_LOCK;
            }

            case 0x30: {
                return Reader.Lock_Type.BANK1_PERM_LOCK;
            }
            case 0x80: {
                return Reader.Lock_Type.ACCESS_PASSWD_LOCK;
            }
            case 0xC0: {
                return Reader.Lock_Type.ACCESS_PASSWD_PERM_LOCK;
            }
            case 0x200: {
                return Reader.Lock_Type.KILL_PASSWORD_LOCK;
            }
            case 0x300: {
                return Reader.Lock_Type.KILL_PASSWORD_PERM_LOCK;
            }
            default: {
                return null;
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void lockTag(int LockObjectCode, int LockTypeCode, String password, short dwTime, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("lockTag", "lock tag");

                Reader.Lock_Obj lockObj = getLockObject(LockObjectCode);
                if (lockObj == null) {
                    log("lockTag", "lock tag failed, err: lockObject param error");
                    callback.invoke(false);
                    return;
                }

                Reader.Lock_Type locktype = getLockType(LockTypeCode);
                if (locktype == null) {

                    log("lockTag", "lock tag failed, err: lockType param error");

                    callback.invoke(false);
                    return;
                }

                Reader.READER_ERR er = mManager.lockTag(lockObj, locktype, Tools.HexString2Bytes(password), dwTime);
                if (er == Reader.READER_ERR.MT_OK_ERR) {
                    log("lockTag", "lock tag success");
                    callback.invoke(true);
                } else {
                    log("lockTag", "lock tag failed, err: " + er.name());
                    callback.invoke(false);
                }
            } else {
                log("lockTag", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void lockTagByFilter(int LockObjectCode, int LockTypeCode, String password, short dwTime, String filter_data, int Filter_bitOffset, int Filter_bitLen, boolean Filter_match,
                                UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("lockTagByFilter", "lock tag by filter");

                Reader.Lock_Obj lockObj = getLockObject(LockObjectCode);
                if (lockObj == null) {
                    log("lockTagByFilter", "lock tag by filter failed, err: lockObject param error");
                    callback.invoke(false);
                    return;
                }

                Reader.Lock_Type locktype = getLockType(LockTypeCode);
                if (locktype == null) {
                    log("lockTagByFilter", "lock tag by filter failed, err: lockType param error");

                    callback.invoke(false);
                    return;
                }

                Reader.READER_ERR er = mManager.lockTagByFilter(lockObj, locktype, Tools.HexString2Bytes(password), dwTime, Tools.HexString2Bytes(filter_data), Filter_bitOffset, Filter_bitLen,
                        Filter_match);
                if (er == Reader.READER_ERR.MT_OK_ERR) {

                    log("lockTagByFilter", "lock tag by filter success");
                    callback.invoke(true);
                } else {
                    log("lockTagByFilter", "lock tag by filter failed, err: " + er.name());
                    callback.invoke(false);
                }
            } else {
                log("lockTagByFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void killTag(String password, short dwTime, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("killTag", "kill tag");

                Reader.READER_ERR er = mManager.killTag(Tools.HexString2Bytes(password), dwTime);
                if (er == Reader.READER_ERR.MT_OK_ERR) {
                    log("killTag", "kill tag success");
                    callback.invoke(true);
                } else {
                    log("killTag", "kill tag failed, err: " + er.name());
                    callback.invoke(false);
                }
            } else {
                log("killTag", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public void killTagByFilter(String password, short dwTime, String filter_data, int Filter_bitOffset, int Filter_bitLen, boolean Filter_match, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("killTagByFilter", "kill tag by filter");

                Reader.READER_ERR er = mManager.killTagByFilter(Tools.HexString2Bytes(password), dwTime, Tools.HexString2Bytes(filter_data), Filter_bitOffset, Filter_bitLen, Filter_match);
                if (er == Reader.READER_ERR.MT_OK_ERR) {
                    log("killTagByFilter", "kill tag by filter success");
                    callback.invoke(true);
                } else {
                    log("killTagByFilter", "kill tag by filter failed, err: " + er.name());
                    callback.invoke(false);
                }
            } else {
                log("killTagByFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }


    /**
     * Both start at module construction. lastTime holds when the last beep played and is shared by
     * all inventory Runnables through voiceTips, so the 40 ms spacing applies across them.
     */
    public long currentTime = SystemClock.elapsedRealtime(), lastTime = SystemClock.elapsedRealtime();

    /**
     * Starts at 1 and only initUhf changes it. Value 0 selects the per-tag beep loop below.
     */
    private int type = 1;

    // beeps at most once per 40 ms; on type 0 hardware in sync mode, once per tag
    private void voiceTips(int count, boolean isAsync) {
        // Per-tag loop. Each iteration beeps only if at least 40 ms have passed since the last
        // beep; otherwise it sleeps 10 ms and skips, with no retry. For count 3 with the last beep
        // 35 ms ago: the first iteration sleeps, the second sees about 45 ms and beeps, and the
        // third sees about 0 ms and sleeps, so one beep and about 20 ms of blocking.
        if (type == 0 && !isAsync) {
            for (int i = 0; i < count; i++) {
                currentTime = SystemClock.elapsedRealtime();
                if (currentTime - lastTime < 40) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                mSoundPoolMgr.play(1);
                lastTime = currentTime;
            }
        } else {
            // All other cases give at most one beep per pass whatever the tag count, and only if
            // 40 ms or more have passed since the previous beep.
            currentTime = SystemClock.elapsedRealtime();

            long time = currentTime - lastTime;
            log("voiceTips", "time: " + time);
            if (time < 40) {
                return;
            }

            mSoundPoolMgr.play(1);
            lastTime = currentTime;
        }
    }

    /**
     * One pass of the main inventory loop. It reads the continuous-read buffer in hardware mode or
     * runs a 50-unit timed inventory, fires the batch as an event, then optionally beeps.
     */
    public class InventoryRunnable implements Runnable {
        public final boolean mAsyncFlag, mVoiceFlag;

        public InventoryRunnable(boolean asyncFlag, boolean voiceFlag) {
            this.mAsyncFlag = asyncFlag;
            this.mVoiceFlag = voiceFlag;

            log("Inventory run", "new InventoryRunnable");
        }

        @Override
        public void run() {
            List<Reader.TAGINFO> tagInfoList;
            if (mAsyncFlag) {
                // Calls tagInventoryRealTime, which collects tags buffered by the continuous read
                // started in startInventory.
                tagInfoList = mManager.tagInventoryRealTime();
            } else {
                // Blocking timed inventory. Its 50-unit timeout sets the pace of the loop in this
                // mode.
                tagInfoList = mManager.tagInventoryByTimer((short) 50);
            }

            // A null list means a reader error, and that pass is dropped. In hardware mode the
            // read is stopped and restarted with the session-based option so later passes can
            // recover. The library's last error is logged either way.
            if (tagInfoList == null) {
                if (mAsyncFlag) {
                    mManager.asyncStopReading();

                    if (mManager.getGen2session() == 1) {
                        mManager.asyncStartReading(0x10);
                    } else {
                        mManager.asyncStartReading(0);
                    }
                }

                log("Inventory run", "error: " + UHFRManager.mErr.toString());
                return;
            }
            // An empty batch sends no event and plays no beep.
            if (tagInfoList.size() <= 0) {
                log("Inventory run", "no tag info");
                return;
            }

            // The library's TAGINFO list is sent as is under "tag_info_list".
            Map<String, Object> eventMap = new HashMap<>(1);
            eventMap.put("tag_info_list", tagInfoList);
            if (mUniSDKInstance == null) {
                log("Inventory run", "mUniSDKInstance is not init");
                return;
            }
            mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", eventMap);
            // Beeps only after the event has been sent, and passes the pass mode so voiceTips can
            // choose between per-tag and per-pass throttling.
            if (mVoiceFlag) {
                voiceTips(tagInfoList.size(), mAsyncFlag);
            }
        }
    }


    /**
     * Pass used by startYueHeInventory. It reads tag temperatures and sends them as
     * "tag_info_list" events.
     */
    public class InventoryYueHeRunnable implements Runnable {
        public final boolean mVoiceFlag;

        public InventoryYueHeRunnable(boolean voiceFlag) {
            this.mVoiceFlag = voiceFlag;
        }

        @Override
        public void run() {
            // Uses the TEMPTAGINFO type from com.handheld.uhfr.Reader, not the imported
            // com.uhf.api.cls.Reader. The list therefore carries temperature entries rather than
            // TAGINFO.
            List<com.handheld.uhfr.Reader.TEMPTAGINFO> tagInfoList = mManager.getYueheTagTemperature(null);

            // Null means an error. Unlike InventoryRunnable, nothing is restarted because this
            // loop starts no continuous read.
            if (tagInfoList == null) {
                log("Inventory run", "error: " + UHFRManager.mErr.toString());
                return;
            }

            if (tagInfoList.size() <= 0) {
                log("Inventory run", "no tag info");
                return;
            }

            Map<String, Object> eventMap = new HashMap<>(1);
            eventMap.put("tag_info_list", tagInfoList);
            if (mUniSDKInstance == null) {
                log("Inventory run", "mUniSDKInstance is not init");
                return;
            }
            mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", eventMap);
            if (mVoiceFlag) {
                // Reported as not async, so type 0 hardware gets the per-tag beep loop.
                voiceTips(tagInfoList.size(), false);
            }
        }
    }


    /**
     * Pass used by startEpcTidInventory. It runs an 80-unit timed EPC-plus-TID inventory and keeps
     * only entries that carry embedded data.
     */
    public class EpcTidInventoryRunnable implements Runnable {
        public final boolean mVoiceFlag;

        public EpcTidInventoryRunnable(boolean voiceFlag) {
            this.mVoiceFlag = voiceFlag;
        }

        @Override
        public void run() {
            // Blocking call whose 80-unit timeout sets the pace of this loop.
            List<Reader.TAGINFO> tagInfoList = mManager.tagEpcTidInventoryByTimer((short) 80);

            // An error drops the pass. No restart is needed because this mode starts no continuous
            // read.
            if (tagInfoList == null) {
                log("EpcTidInventoryRunnable run", "error: " + UHFRManager.mErr.toString());
                return;
            }

            log("EpcTidInventoryRunnable run", "list.size: " + tagInfoList.size());
            // drop tags that returned no embedded (TID) data
            Iterator<Reader.TAGINFO> taginfoIt = tagInfoList.iterator();
            while (taginfoIt.hasNext()) {
                Reader.TAGINFO taginfo = taginfoIt.next();
                if (taginfo.EmbededDatalen <= 0) {
                    taginfoIt.remove();
                }
            }

            // If every entry lacked embedded data, the whole batch is dropped, with no event and
            // no beep.
            if (tagInfoList.size() <= 0) {
                log("EpcTidInventoryRunnable run", "no tag info");
                return;
            }

            // The filtered list is sent under the same key as the other passes, so listeners
            // handle all three the same way.
            Map<String, Object> eventMap = new HashMap<>(1);
            eventMap.put("tag_info_list", tagInfoList);
            if (mUniSDKInstance == null) {
                log("EpcTidInventoryRunnable run", "mUniSDKInstance is not init");
                return;
            }

            mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", eventMap);
            log("EpcTidInventoryRunnable run", "mUniSDKInstance finish fire");
            if (mVoiceFlag) {
                voiceTips(tagInfoList.size(), false);
            }
        }
    }
}

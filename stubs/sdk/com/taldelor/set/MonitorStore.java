// Stand-in for the voice channel SDK's MonitorStore (the SDK can't be had): named counters. The
// stand-in sends no audio, so "monitor.single_voice_data_send" counts no bytes beyond its start value.
package com.taldelor.set;

import java.util.HashMap;
import java.util.Map;

public class MonitorStore {

    public static class Monitor {
        private Long mValue;

        public synchronized void start(long value) {
            mValue = value;
        }

        /** the count stays as it is: no audio was sent */
        public synchronized void stop() {
        }

        /** the count as a Long, or null when never started */
        public synchronized Object getValue() {
            return mValue;
        }
    }

    private static final Map<String, Monitor> MONITORS = new HashMap<String, Monitor>();

    public static synchronized Monitor getMonitor(String name) {
        Monitor monitor = MONITORS.get(name);
        if (monitor == null) {
            monitor = new Monitor();
            MONITORS.put(name, monitor);
        }
        return monitor;
    }
}

/*
 * Smooths another beacon's signal strength: identity fields and measured power are read through
 * from the wrapped beacon on each call, while getRssi and getDistance use the mean of the latest
 * ten samples given to addRssiSample. The constructor copies the wrapped beacon's scan date and
 * seeds the window with its current RSSI, so the window is never empty.
 */
package jp.drareria.beacon;

import java.util.ArrayDeque;
import java.util.Deque;

import jp.drareria.device.BLEDevice;

/**
 * RSSIの移動平均を算出するBeaconのデコレータクラスです。
 */
public class AveragingRssiBeacon extends BLEDevice implements Beacon {

    /** 移動平均を取るサンプル数 */
    private static final int WINDOW_SIZE = 10;

    private final Beacon beacon;
    private final Deque<Integer> rssiSamples = new ArrayDeque<>();

    public AveragingRssiBeacon(Beacon beacon) {
        this.beacon = beacon;
        setLastScanDate(beacon.getLastScanDate());
        addRssiSample(beacon.getRssi());
    }

    /**
     * RSSIのサンプルを追加します。古いサンプルから捨てます。
     * @param rssi RSSI
     */
    public synchronized void addRssiSample(int rssi) {
        rssiSamples.addLast(rssi);
        // Trims after adding, so an eleventh sample drops the oldest and the window stays at ten;
        // this method and getAverageRssi share the instance lock, so an average never sees a
        // half-done update.
        if (rssiSamples.size() > WINDOW_SIZE) {
            rssiSamples.removeFirst();
        }
    }

    private synchronized double getAverageRssi() {
        double sum = 0;
        for (int rssi : rssiSamples) {
            sum += rssi;
        }
        // Samples -60 and -71 give -65.5, which getRssi rounds to -65; the seeded window keeps the
        // divisor at one or more.
        return sum / rssiSamples.size();
    }

    @Override
    public String getUuid() {
        return beacon.getUuid();
    }

    @Override
    public Integer getMajor() {
        return beacon.getMajor();
    }

    @Override
    public Integer getMinor() {
        return beacon.getMinor();
    }

    @Override
    public double getDistance() {
        return DefaultBeacon.estimateDistance(getMeasuredPower(), getAverageRssi());
    }

    @Override
    public Integer getMeasuredPower() {
        return beacon.getMeasuredPower();
    }

    @Override
    public int getRssi() {
        return (int) Math.round(getAverageRssi());
    }
}

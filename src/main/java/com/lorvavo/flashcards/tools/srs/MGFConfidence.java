/*
 * Tracks one item's spaced-repetition state: the last answer score, the time it was given in epoch
 * seconds, and the review interval in seconds. Each answer updates all three. srsConfidence then
 * lowers the stored score exponentially with the number of intervals that have passed since that
 * time. Indirect answers reuse the direct-answer update and then override the interval. The three
 * fields can be rebuilt from a map under the SUCCESS_RATE, LAST_MODIFIED_TIME and
 * SRS_SCHEDULE_INTERVAL keys.
 */
package com.lorvavo.flashcards.tools.srs;

import android.graphics.Color;
import android.util.Log;

import com.lorvavo.flashcards.billing.Installation;

import java.util.Calendar;
import java.util.Map;

public class MGFConfidence {

    public static final String SUCCESS_RATE = "successRate";
    public static final String LAST_MODIFIED_TIME = "lastModifiedTime";
    public static final String SRS_SCHEDULE_INTERVAL = "srsScheduleInterval";

    private static final String LOG_TAG = MGFConfidence.class.getName();

    /**
     * All intervals in this class are in seconds; 60 is the smallest interval ever stored.
     */
    public static double kSRSConfidenceMinimumInterval = 60;
    public static double kSRSConfidenceMaximumIndirectRightInterval = 259200;//3 days
    /**
     * exp(-0.223143552) is 0.8, so the decayed confidence drops by a factor of 0.8 for each full
     * interval that passes.
     */
    public static double kSRSConfidenceDecay = 0.223143552;
    public static double kSRSConfidenceIndirectSoftFailIntervalDecay = 0.9;
    public static double kSRSConfidenceDay = 24f * 60f * 60f;

    private double confidence = 0f;
    private double lastModifiedTime = 0f;
    private double srsScheduleInterval = kSRSConfidenceMinimumInterval;

    public MGFConfidence() {
        init();
    }

    /**
     * Starts from the init defaults and overrides only the keys present, so a missing key keeps
     * its default. A key present with a null value fails when it is unboxed to double.
     */
    public MGFConfidence(Map<String, Double> serializedObject) {
        init();
        if (serializedObject.containsKey(SUCCESS_RATE)) {
            confidence = serializedObject.get(SUCCESS_RATE);
        }
        if (serializedObject.containsKey(LAST_MODIFIED_TIME)) {
            lastModifiedTime = serializedObject.get(LAST_MODIFIED_TIME);
        }
        if (serializedObject.containsKey(SRS_SCHEDULE_INTERVAL)) {
            srsScheduleInterval = serializedObject.get(SRS_SCHEDULE_INTERVAL);
        }
    }

    public void init() {
        // A score of -1 marks an item never answered; discreteConfidence maps any negative score
        // to -1.
        confidence = -1f;
        lastModifiedTime = timeIntervalSince1970();
        srsScheduleInterval = kSRSConfidenceMinimumInterval;
    }

    /**
     * Splits the range into fifths, for example 0.35 gives level 1 and 0.8 or more gives 4.
     */
    public int discreteConfidence(double conf) {
        if (conf < 0) {
            return -1;
        }
        if (conf < 0.2) {
            return 0;
        }
        if (conf < 0.4) {
            return 1;
        }
        if (conf < 0.6) {
            return 2;
        }
        if (conf < 0.8) {
            return 3;
        } else {
            return 4;
        }
    }

    public int discreteConfidence() {
        return discreteConfidence(srsConfidence());
    }

    public double timeCoefficient() {
        // Uses at least the 60 s minimum so the division never uses a zero or tiny interval.
        double scheduleInterval =
                srsScheduleInterval < kSRSConfidenceMinimumInterval ?
                        kSRSConfidenceMinimumInterval : srsScheduleInterval;
        // Gives elapsed time as a multiple of the interval; 1800 s elapsed on a 3600 s interval
        // gives 0.5.
        return (timeIntervalSince1970() - lastModifiedTime) / scheduleInterval;
    }

    public void addAnswerConfidence(double conf) {
        if (conf == 1.0f) {
            // Correct
            double scheduleIntervalMultiplier;
            if (srsScheduleInterval < kSRSConfidenceDay * 0.5f) {
                scheduleIntervalMultiplier = 3f;
            } else if (srsScheduleInterval < kSRSConfidenceDay * 1f) {
                scheduleIntervalMultiplier = 2.5;
            } else if (srsScheduleInterval < kSRSConfidenceDay * 7f) {
                scheduleIntervalMultiplier = 1.8;
            } else {
                scheduleIntervalMultiplier = 2f;
            }
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, String.format("I: %1.2f; m: %1.2f", srsScheduleInterval / kSRSConfidenceDay, scheduleIntervalMultiplier));
            }
            double boundedScheduleIntervalMultiplier;
            // Must run before lastModifiedTime is reset below, because it measures the time since
            // the previous answer.
            double coefficient = timeCoefficient();
            if (coefficient < 1.0f) {
                // An early review grows the interval less; with a factor of 3 at half the
                // interval, (3 - 1) × 0.5 + 1 = 2.
                boundedScheduleIntervalMultiplier = (scheduleIntervalMultiplier - 1.0f) * coefficient + 1.0f;
            } else {
                boundedScheduleIntervalMultiplier = scheduleIntervalMultiplier;
            }
            srsScheduleInterval *= boundedScheduleIntervalMultiplier;
            double temp = timeSinceLastModified();
            // If more time has already passed than a sub-day interval allows, the interval rises
            // to the elapsed time, but never above one day.
            if (srsScheduleInterval < kSRSConfidenceDay && temp > srsScheduleInterval) {
                srsScheduleInterval = temp < kSRSConfidenceDay ?
                        temp : kSRSConfidenceDay;
            }
        } else if (conf > 0.7 && conf < 1.0f) {
            srsScheduleInterval *= 0.667; // 3/2
        } else if (conf > 0.4 && conf < 0.7) {
            srsScheduleInterval *= 0.333; // 3
        } else {
            srsScheduleInterval = kSRSConfidenceMinimumInterval;
        }
        if (srsScheduleInterval < kSRSConfidenceMinimumInterval) {
            srsScheduleInterval = kSRSConfidenceMinimumInterval;
        }
        confidence = conf;
        lastModifiedTime = timeIntervalSince1970();
    }

    public static double timeIntervalSince1970() {
        // Returns fractional seconds, which matches the seconds used by lastModifiedTime and the
        // intervals.
        return Calendar.getInstance().getTimeInMillis() / 1000.0;
    }

    public void addIndirectAnswer(boolean right, boolean resetWrong) {
        double srsOrigSchedule = srsScheduleInterval;
        double lastConfidence = srsConfidence();
        String logText =
                String.format("\n\nIndirect Answer:\n> conf: %1.2f; interval:%1.2fh",
                        lastConfidence,
                        srsScheduleInterval / 3600);
        if (right) {
            // A right answer first gets the normal growth. If the old interval was above 259200 ×
            // 0.333 ≈ 86314 s, it is then raised to 3 days, or kept at its old value when it was
            // already 3 days or more.
            addAnswerConfidence(1);
            if (srsOrigSchedule > kSRSConfidenceMaximumIndirectRightInterval * 0.333) {
                if (srsOrigSchedule < kSRSConfidenceMaximumIndirectRightInterval) {
                    srsScheduleInterval = kSRSConfidenceMaximumIndirectRightInterval;
                } else {
                    srsScheduleInterval = srsOrigSchedule;
                }
            }
        } else {
            // Sets confidence to 0 and the interval to 60 s. With resetWrong, the interval is
            // instead set to 90% of the old one, with the 60 s floor.
            addAnswerConfidence(0);
            if (resetWrong) {
                srsScheduleInterval = srsOrigSchedule * kSRSConfidenceIndirectSoftFailIntervalDecay;
                if (srsScheduleInterval < kSRSConfidenceMinimumInterval) {
                    srsScheduleInterval = kSRSConfidenceMinimumInterval;
                }
            }
        }
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, String.format("%s\n> conf: %1.2f; interval:%1.2fh\n\n", logText, srsConfidence(), srsScheduleInterval / 3600));
        }
    }

    public double srsConfidence() {
        return confidence * Math.exp(-kSRSConfidenceDecay * timeCoefficient());
    }

    public double timeSinceLastModified() {
        return timeIntervalSince1970() - lastModifiedTime;
    }

    public double getConfidence() {
        return confidence;
    }

    public double getLastModifiedTime() {
        return lastModifiedTime;
    }

    public double getSrsScheduleInterval() {
        return srsScheduleInterval;
    }

    public static int getColorForConfidence(int progress) {
        // A negative progress gives a negative remainder in Java, so -1 % 5 = -1 falls to the
        // light-grey default.
        switch (progress % 5) {
            case 0:
                return Color.rgb(255, 0, 0);
            case 1:
                return Color.rgb(255, 153, 0);
            case 2:
                return Color.rgb(251, 255, 0);
            case 3:
                return Color.rgb(51, 255, 0);
            case 4:
                return Color.rgb(51, 133, 255);
            default:
                return Color.rgb(242, 242, 242);
        }
    }
}

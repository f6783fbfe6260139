package com.fendatix.lampshade;

import java.util.Arrays;
import java.util.Locale;

/** Decides how printer reports affect the status of a print receipt. */
final class PrintReceiptPolicy {
    /**
     * A receipt with no task id never blocks. Any status outside the four terminal ones blocks.
     */
    static boolean blocks(String receiptStatus, String receiptTaskId) {
        return !receiptTaskId.isEmpty()
                && !Arrays.asList("completed", "stopped", "reviewed", "rejected").contains(receiptStatus);
    }

    static boolean ready(String printState) {
        return Arrays.asList("IDLE", "FINISH", "FAILED").contains(printState.toUpperCase(Locale.ROOT));
    }

    static boolean busy(String printState) {
        return Arrays.asList("RUNNING", "PAUSE", "PREPARE", "SLICING", "INIT", "RESUME")
                .contains(printState.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns an empty string when the printer reports a ready state.
     * Otherwise the returned text explains why a new task should not be sent yet.
     */
    static String startBlocker(String printState) {
        // An empty state blocks, since readiness is unknown.
        if (printState.isEmpty()) return "未收到打印机状态，暂不发送打印任务";
        if (busy(printState)) return "打印机正在执行或暂停任务，请结束后再开始新任务";
        // Busy states are tested first. A state that is neither busy nor ready also blocks.
        if (!ready(printState)) return "打印机回报状态 " + printState + "，尚未确认可以开始新任务，请检查设备状态";
        return "";
    }

    /**
     * Derives the receipt status implied by the printer's report: a busy state confirms a sent or
     * uncertain receipt, while a ready state marks it completed or stopped. Otherwise the status is kept.
     */
    static String reconcile(
            String receiptStatus,
            String receiptTaskId,
            String receiptSerialNumber,
            String printerSerialNumber,
            String printState,
            String printerSubtaskName,
            String printerGcodeFile) {
        // Only a blocking receipt whose serial number equals the printer's, ignoring case, is
        // reconciled.
        if (!blocks(receiptStatus, receiptTaskId) || receiptSerialNumber.isEmpty()
                || !receiptSerialNumber.equalsIgnoreCase(printerSerialNumber)) return receiptStatus;
        // IDLE or FINISH completes a confirmed receipt even without a task match. FAILED stops it
        // only when the task matches.
        if (receiptStatus.equals("confirmed") && ready(printState)) {
            if (printState.equalsIgnoreCase("FAILED") && taskMatches(receiptTaskId, printerSubtaskName, printerGcodeFile)) return "stopped";
            return "completed";
        }
        // A sent or uncertain receipt needs a task match. IDLE leaves it unchanged.
        if ((receiptStatus.equals("sent") || receiptStatus.equals("uncertain"))
                && taskMatches(receiptTaskId, printerSubtaskName, printerGcodeFile)) {
            if (printState.equalsIgnoreCase("FINISH")) return "completed";
            if (printState.equalsIgnoreCase("FAILED")) return "stopped";
            if (busy(printState)) return "confirmed";
        }
        return receiptStatus;
    }

    static boolean taskMatches(String receiptTaskId, String printerSubtaskName, String printerGcodeFile) {
        String subtask = stem(printerSubtaskName);
        String file = stem(printerGcodeFile);
        String task = stem(receiptTaskId);
        // With no printer subtask, the file must match. Otherwise the subtask must match, and the
        // file may be empty or a generic plate_N. For example, "jobs/Cube.gcode.3mf" matches
        // subtask "/sdcard/Cube.3mf" with file "plate_1".
        return !task.isEmpty() && (subtask.isEmpty() ? task.equals(file)
                : task.equals(subtask) && (file.isEmpty() || file.matches("plate_\\d+") || task.equals(file)));
    }

    private static String stem(String value) {
        String normalized = value.replace('\\', '/');
        String base = normalized.substring(normalized.lastIndexOf('/') + 1);
        // Either slash ends the directory part. ".gcode.3mf" is removed as one suffix, so
        // "A.GCODE.3MF" becomes "A".
        return base.replaceFirst("(?i)(\\.gcode\\.3mf|\\.3mf|\\.gcode)$", "");
    }
}

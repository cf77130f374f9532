/*
 * Two-string data holder; time is kept as text, not parsed.
 */
package model;

/**
 * One SMS command sent to a device, as SmsRecordStore keeps it: the command and the time it was
 * sent.
 */
public class SmsRecord {
    public String command;
    public String time;
}

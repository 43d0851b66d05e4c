package com.briratec.sdk;

/**
 * {@code BriratecFile} is the super class for all Briratec files.
 */
public class BriratecFile {
    /** Type of the unpacked file structure. **/
    public enum FileType{
        ACTIVITY_MINUTES, ACTIVITY_TOTALS, ACTIVITY_CUMULATIVE, SLEEP, SURVEY_RESPONSE, OTHER;

        static FileType fromInt(int x){
            return FileType.values()[x];
        }
    }
    private FileType type = FileType.OTHER;
    private int attempt = 0;
    private String filename;
    private byte[] data;
    private int expectedCrc;
    private int crc;
    private BriratecDateTime timestamp;
    private int timezone;

    BriratecFile(){
    }

    BriratecFile(int type, String filename, byte[] data, int expectedCrc, int crc, int attempt, BriratecDateTime ts, int timezone){
        this.type = FileType.values()[type];
        this.filename = filename;
        this.data = data;
        this.expectedCrc = expectedCrc;
        this.crc = crc;
        this.attempt = attempt;
        this.timestamp = ts;
        this.timezone = timezone;
    }

    /** Returns the file type associated with the unpacked binary structure **/
    public FileType getType() {
        return type;
    }

    /** Returns the file name associated with the given file **/
    public String getFilename() {
        return filename;
    }

    /** A byte array, containing the raw data of the unpacked file structure **/
    public byte[] getData() {
        return data;
    }

    /** Expected CRC of the file **/
    public int getExpectedCrc() {
        return expectedCrc;
    }

    /** CRC of the file **/
    public int getCrc() {
        return crc;
    }

    public int getAttempt() {
        return attempt;
    }

    public BriratecDateTime getTimestamp() {
        return timestamp;
    }

    /** Returns the timezone value associated with the file data. **/
    public int getTimezone() {
        return timezone;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(filename).append(" ").append(data.length).append(" ").append(crc);
        if(expectedCrc != crc){
            sb.append("/").append(expectedCrc);
        }
        sb.append(" Attempt info: ").append(attempt).append(" ").append(timestamp).append(" ").append(timezone);
        return sb.toString();
    }
}

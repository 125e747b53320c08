/*
 * Holds one parsed datagram: version, timestamp text, source, destination, coordinates, a Type and
 * a Message. Type carries a signal, an extension and an Info, and Info comes in three shapes
 * picked by its constructor. The classes have no setters, so values are fixed at construction, and
 * getters return the stored references directly.
 */
package sme.oelmann.sme_tools.containers;

/**
 * Simple container class for datagrams
 */
public class OelmannDatagram {
    private int version;
    private String dateTime;
    private int source;
    private String destination;
    private String coordinates;
    private Type type;
    private Message message;


    /**
     * Stores the seven values exactly as passed, without validation, so null strings, a null Type
     * or a null Message are kept as is.
     */
    public OelmannDatagram(int version, String dateTime, int source, String destination, String coordinates, Type type, Message message) {
        this.version = version;
        this.dateTime = dateTime;
        this.source = source;
        this.destination = destination;
        this.coordinates = coordinates;
        this.type = type;
        this.message = message;
    }

    public int getVersion() {
        return version;
    }

    public String getDateTime() {
        return dateTime;
    }

    public int getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public Type getType() { return type; }

    public Message getMessage() {
        return message;
    }

    /**
     * Wraps the datagram's text payload as a single string.
     */
    public static class Message{
        private String content;

        public Message(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * Groups the signal and extension strings with the nested Info detail.
     */
    public static class Type{
        private String signal;
        private String extension;
        private Info info;

        public Type(String signal, String extension, Info info) {
            this.signal = signal;
            this.extension = extension;
            this.info = info;
        }

        public String getSignal() {
            return signal;
        }

        public String getExtension() {
            return extension;
        }

        public Info getInfo() {
            return info;
        }

        /**
         * Fields not set by the chosen constructor keep Java defaults, so the int getters return 0
         * and getHexData returns null. A 0 therefore cannot be told apart from an unset value.
         */
        public static class Info{
            private String alarmtype;
            private int FKT;
            private int DAU_ID;
            private int Steuerung;
            private int DAU_Block;
            private String[] hexData;

            /**
             * Alarm type only; every numeric field stays 0.
             */
            public Info(String alarmtype) {
                this.alarmtype = alarmtype;
            }

            /**
             * Numeric variant; hexData stays null.
             */
            public Info(String alarmtype, int FKT, int DAU_ID, int steuerung, int DAU_Block) {
                this.alarmtype = alarmtype;
                this.FKT = FKT;
                this.DAU_ID = DAU_ID;
                Steuerung = steuerung;
                this.DAU_Block = DAU_Block;
            }

            /**
             * Raw hex variant; the numeric fields stay 0.
             */
            public Info(String alarmtype, String[] hexData) {
                this.alarmtype = alarmtype;
                this.hexData = hexData;
            }

            public String getAlarmtype() {
                return alarmtype;
            }

            public int getFKT() {
                return FKT;
            }

            public int getDAU_ID() {
                return DAU_ID;
            }

            public int getSteuerung() {
                return Steuerung;
            }

            public int getDAU_Block() {
                return DAU_Block;
            }

            /**
             * Returns the array that was passed in, not a copy, so changes made by a caller are
             * visible through this Info.
             */
            public String[] getHexData(){
                return hexData;
            }
        }
    }
}

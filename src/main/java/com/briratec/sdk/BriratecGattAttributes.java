/*
 * Describes two layouts of a Bluetooth GATT service and the characteristics each one uses, and
 * looks them up by identifier strings. One layout groups four TX, four RX and one DB
 * characteristic, and the other has a single characteristic of each kind. Each service constant
 * holds its full characteristic list, its TX and RX subsets and its DB entry. Every lookup
 * compares strings ignoring case, returns the first match in declaration order, and returns null
 * on a null argument or when nothing matches.
 */
package com.briratec.sdk;

import java.io.Serializable;

/**
 * Custom Attributes from the Briratec devices that you are attached to.
 */
class BriratecGattAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String CLIENT_CHARACTERISTIC_CONFIG = "";

    public enum BriratecGattService {
        /**
         * The full array holds TX0..TX3, RX0..RX3 and DB0, and the TX and RX arrays repeat those
         * entries in index order. Because there are four RX entries, an RX lookup by id has to
         * scan them.
         */
        MULTIPLE_CHARACTERISTIC("",
                8,
                new BriratecGattAttributes.BriratecGattCharacteristic[]{
                        BriratecGattCharacteristic.TX0,
                        BriratecGattCharacteristic.TX1,
                        BriratecGattCharacteristic.TX2,
                        BriratecGattCharacteristic.TX3,
                        BriratecGattCharacteristic.RX0,
                        BriratecGattCharacteristic.RX1,
                        BriratecGattCharacteristic.RX2,
                        BriratecGattCharacteristic.RX3,
                        BriratecGattCharacteristic.DB0}, new BriratecGattCharacteristic[]{
                BriratecGattCharacteristic.TX0,
                BriratecGattCharacteristic.TX1,
                BriratecGattCharacteristic.TX2,
                BriratecGattCharacteristic.TX3
        }, new BriratecGattCharacteristic[]{
                BriratecGattCharacteristic.RX0,
                BriratecGattCharacteristic.RX1,
                BriratecGattCharacteristic.RX2,
                BriratecGattCharacteristic.RX3
        }, BriratecGattCharacteristic.DB0),
        /**
         * Its RX array has one element, so getRxCharacteristicFromCharacteristicId returns RXS for
         * any non-null id without comparing it.
         */
        SINGLE_CHARACTERISTIC("", 2,
                new BriratecGattAttributes.BriratecGattCharacteristic[]{
                        BriratecGattCharacteristic.TXS,
                        BriratecGattCharacteristic.RXS,
                        BriratecGattCharacteristic.DBS},
                new BriratecGattCharacteristic[]{
                        BriratecGattCharacteristic.TXS},
                new BriratecGattCharacteristic[]{
                        BriratecGattCharacteristic.RXS},
                BriratecGattCharacteristic.DBS);
        private final String uuid;
        private final int expectedCharacteristicCount;
        private final BriratecGattCharacteristic[] characteristics;
        private final BriratecGattCharacteristic[] txCharacteristics;
        private final BriratecGattCharacteristic[] rxCharacteristics;
        private final BriratecGattCharacteristic dbCharacteristic;

        BriratecGattService(String uuid, int expectedCharacteristicCount, BriratecGattCharacteristic[] characteristics, BriratecGattCharacteristic[] txCharacteristics, BriratecGattCharacteristic[] rxCharacteristics, BriratecGattCharacteristic dbCharacteristic) {
            this.uuid = uuid;
            this.expectedCharacteristicCount = expectedCharacteristicCount;
            this.characteristics = characteristics;
            this.txCharacteristics = txCharacteristics;
            this.rxCharacteristics = rxCharacteristics;
            this.dbCharacteristic = dbCharacteristic;
        }

        public String getUuid() {
            return uuid;
        }

        public int getExpectedCharacteristicCount() {
            return expectedCharacteristicCount;
        }

        public BriratecGattCharacteristic[] getCharacteristics() {
            return characteristics;
        }

        public BriratecGattCharacteristic[] getTxCharacteristics() {
            return txCharacteristics;
        }

        public BriratecGattCharacteristic[] getRxCharacteristics() {
            return rxCharacteristics;
        }

        public BriratecGattCharacteristic getDbCharacteristic() {
            return dbCharacteristic;
        }

        /**
         * Scans only this service's full characteristics array and compares each uuid ignoring
         * case, so a characteristic listed under another service is not found here.
         */
        public BriratecGattCharacteristic getCharacteristicFromUuid(String uuid) {
            if(null != uuid){
                for(BriratecGattCharacteristic charac : characteristics){
                    if(uuid.equalsIgnoreCase(charac.uuid)){
                        return charac;
                    }
                }
            }

            return null;
        }

        /**
         * A null id gives null. With exactly one RX characteristic, that one is returned without
         * reading the id. Otherwise the first RX entry whose characteristicId equals the id
         * ignoring case is returned, or null if none does.
         */
        public BriratecGattCharacteristic getRxCharacteristicFromCharacteristicId(String id) {
            BriratecGattCharacteristic result = null;
            if(null == id){
                result = null;
            } else if(rxCharacteristics.length == 1){
                result = rxCharacteristics[0];
            } else{
                for(BriratecGattCharacteristic rxCharac : rxCharacteristics){
                    if(id.equalsIgnoreCase(rxCharac.characteristicId)){
                        return rxCharac;
                    }
                }
            }
            return result;
        }

        /**
         * Checks the service constants in declaration order, MULTIPLE_CHARACTERISTIC before
         * SINGLE_CHARACTERISTIC, and the first whose uuid matches wins.
         */
        public static BriratecGattService getBriratecGattServiceFromUuid(String uuid){
            if(null != uuid){
                for(BriratecGattService service : values()){
                    if(service.uuid.equalsIgnoreCase(uuid))
                        return service;
                }
            }

            return null;
        }
    }

    /**
     * Each constant carries a uuid string, a string id and a byte form of the id. The constructor
     * stores all three as given, and no constant checks that they agree with one another.
     */
    public enum BriratecGattCharacteristic {
        TX0("","",
                new byte[]{}),
        TX1("","",
                new byte[]{}),
        TX2("","",
                new byte[]{}),
        TX3("","",
                new byte[]{}),
        RX0("","",
                new byte[]{}),
        RX1("","",
                new byte[]{}),
        RX2("","",
                new byte[]{}),
        RX3("","",
                new byte[]{}),
        DB0("","",
                new byte[]{}),
        RXS("","",
                new byte[]{}),
        TXS("","",
                new byte[]{
                        (byte) 0xe5, 0x7b}),
        DBS("","",
                new byte[]{
                        (byte) 0xf3, 0x7d});
        private final String uuid;
        private final String characteristicId;
        private final byte[] byteCharacteristicId;

        BriratecGattCharacteristic(String uuid, String characteristicId, byte[] byteCharacteristicId) {
            this.uuid = uuid;
            this.characteristicId = characteristicId;
            this.byteCharacteristicId = byteCharacteristicId;

        }

        public String getUuid() {
            return uuid;
        }

        public String getCharacteristicId() {
            return characteristicId;
        }

        /**
         * Returns the constant's own array rather than a copy, so writes made through it are seen
         * by every later caller.
         */
        public byte[] getByteCharacteristicId() {
            return byteCharacteristicId;
        }

    }

}

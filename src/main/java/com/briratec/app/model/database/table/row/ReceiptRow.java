/*
 * Holds one in-app purchase receipt as a plain data row: the product id, the purchase data and its
 * signature as strings, the owning user's numeric id and a flag saying whether the receipt has
 * been synced to the server. The row id comes from Row.
 */
package com.briratec.app.model.database.table.row;

/**
 * An in-app purchase receipt and whether the server has it.
 */
public class ReceiptRow extends Row {

    private String productId;
    private String purchaseData;
    private String dataSignature;
    private long userId;
    private boolean syncedToServer;

    /**
     * Leaves both strings null, userId 0 and syncedToServer false until the setters fill them.
     */
    public ReceiptRow() {
    }

    /**
     * Sets every field except the inherited id, which stays 0 until setId is called.
     */
    public ReceiptRow(String productId, String purchaseData, String dataSignature, long userId, boolean syncedToServer) {
        this.productId = productId;
        this.purchaseData = purchaseData;
        this.dataSignature = dataSignature;
        this.userId = userId;
        this.syncedToServer = syncedToServer;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public String getDataSignature() {
        return dataSignature;
    }

    public void setDataSignature(String dataSignature) {
        this.dataSignature = dataSignature;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isSyncedToServer() {
        return syncedToServer;
    }

    public void setSyncedToServer(boolean syncedToServer) {
        this.syncedToServer = syncedToServer;
    }
}

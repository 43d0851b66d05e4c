/*
 * Tracks a gem balance as three parts: the last state reported by the server, numbered
 * transactions waiting to be confirmed, and unsent local MYLAND gains and spends. addGems and
 * removeGems change the MYLAND part within overflow and non-negative limits. getSyncData turns
 * that part into transactions, builds the upload payload and marks the sent batch.
 * gemsSynced(true) then drops the batch, and updateGems loads the server state and drops every
 * transaction that state already covers. Public methods are synchronized, and the private helpers
 * rely on being called under that lock.
 */
package com.briratec.app.model;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GemsData implements Serializable {

    private static final long serialVersionUID = 1L;

    // Sources for gems
    public enum Type {
        MYLAND, IN_APP_PURCHASE, DISABLE_ADS, TAPJOY, MAX_SIZE
    }
    /**
     * Gives the server's source name; MAX_SIZE maps to null, and getSyncData skips any transaction
     * whose source is null.
     */
    private static String getGemsSource(Type type)
    {
        switch (type) {
            case MYLAND: return "MYLAND";
            case IN_APP_PURCHASE: return "IN_APP_PURCHASE";
            case DISABLE_ADS: return "DISABLE_ADS";
            case TAPJOY: return "TAPJOY";
            default: return null;
        }
    }

    // Struct keeping gems info
    private static class GemCounts implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * What transactionID means depends on the holder: the server's last txnId in gemsState,
         * the last assigned ID in the pending aggregate, or the transaction's own ID.
         */
        public int accumulated;
        public int spent;
        public int transactionID;

        public GemCounts() { resetCounts(); }
        public void resetCounts()
        {
            accumulated = 0;
            spent = 0;
            transactionID = 0;
        }
    }

    // Struct keeping transaction info
    private static class GemsTransaction implements Serializable {

        private static final long serialVersionUID = 1L;

        public final GemCounts gems = new GemCounts();
        public final Type type;

        public GemsTransaction(int transactionID, int accumulated, int spent, Type type)
        {
            gems.transactionID = transactionID;
            gems.accumulated = accumulated;
            gems.spent = spent;
            this.type = type;
        }
    }

    // Apply gems amount to specified amount (add / subtract)
    private int applyGems(int gems, GemCounts update)
    {
        // Apply change according to sign
        int gemsDiff = update.accumulated - update.spent;
        // Clamps the change so the result stays between 0 and Integer.MAX_VALUE. Example: gems 4
        // with accumulated 1 and spent 10 gives a diff of -9, which is cut to -4, so the result is
        // 0.
        if (gemsDiff < 0) {
            if (gems + gemsDiff < 0) gemsDiff = -gems;
        } else {
            if (Integer.MAX_VALUE - gems < gemsDiff)  gemsDiff = (Integer.MAX_VALUE - gems);
        }
        return gems + gemsDiff;
    }

    /**
     * Adds the server state (once one has been received), then the pending transactions, then the
     * local MYLAND counts, clamping after each step.
     */
    public synchronized int getGems() {
        int gemsAmount = 0;
        if (hasGemsState) gemsAmount = applyGems(gemsAmount, gemsState);
        gemsAmount = applyGems(gemsAmount, gemsTransactionsUpdate);
        gemsAmount = applyGems(gemsAmount, mylandSource);
        return gemsAmount;
    }

    // Return allowed amount to be added according to overflow restrictions
    private int getAddAmount(int add)
    {
        // Non-positive requests give 0. The totals are summed as a long so that adding three int
        // fields cannot overflow.
        int amount  = (add <= 0 ? 0 : add);
        long totalAccumulated = 0;
        totalAccumulated += gemsState.accumulated;
        totalAccumulated += gemsTransactionsUpdate.accumulated;
        totalAccumulated += mylandSource.accumulated;
        // Caps accumulation at Integer.MAX_VALUE; with a total of MAX_VALUE - 3, a request of 10
        // is cut to 3.
        if (totalAccumulated >= Integer.MAX_VALUE) amount = 0;
        else if (Integer.MAX_VALUE - totalAccumulated < amount) amount = (int)(Integer.MAX_VALUE - totalAccumulated);
        return amount;
    }

    // Return allowed amount to be spend according to negative balance restrictions
    private int getSpendAmount(int spend)
    {
        // Limits a spend to the unspent balance. Example: with 10 accumulated and 7 spent, a
        // request of 5 is first allowed and then cut to 3 at the final check.
        int amount  = (spend <= 0 ? 0 : spend);
        long totalAccumulated = 0;
        totalAccumulated += gemsState.accumulated;
        totalAccumulated += gemsTransactionsUpdate.accumulated;
        totalAccumulated += mylandSource.accumulated;
        long totalSpent = 0;
        totalSpent += gemsState.spent;
        totalSpent += gemsTransactionsUpdate.spent;
        totalSpent += mylandSource.spent;
        if (totalSpent >= totalAccumulated) amount = 0;
        else {
            if (totalSpent >= Integer.MAX_VALUE) amount = 0;
            else if (Integer.MAX_VALUE - totalSpent < amount) amount = (int)(Integer.MAX_VALUE - totalSpent);
            if (amount + totalSpent > totalAccumulated) amount = (int)(totalAccumulated - totalSpent);
        }
        return amount;
    }

    // Add gems from specified source
    public synchronized void addGems(int gems, Type type) {
        int amount;
        // Only the MYLAND case changes anything; other types leave the state unchanged.
        switch (type) {
            case MYLAND:
                amount = getAddAmount(gems);
                mylandSource.accumulated += amount;
                break;
        }
    }

    // Remove gems by specified source
    public synchronized void removeGems(int gems, Type type) {
        int amount;
        switch (type) {
            case MYLAND:
                amount = getSpendAmount(gems);
                mylandSource.spent += amount;
                break;
        }
    }

    // Add to aggregate gems transaction
    private void addGemsTransaction(Type type, int accumulated, int spent) {
        // The ID is one more than the last assigned one. The amounts are clamped again against the
        // current totals, which is why callers zero the MYLAND counter before calling, so the same
        // gems are not counted twice in the limit.
        GemsTransaction newTransaction = new GemsTransaction(gemsTransactionsUpdate.transactionID + 1, getAddAmount(accumulated), getSpendAmount(spent), type);
        transactions.add(newTransaction);
        gemsTransactionsUpdate.transactionID = newTransaction.gems.transactionID;
        gemsTransactionsUpdate.accumulated += newTransaction.gems.accumulated;
        gemsTransactionsUpdate.spent += newTransaction.gems.spent;
    }

    // Remove transaction from aggregate transaction
    private void removeGemsTransaction(int transactionID) {
        GemsTransaction removeTransaction = null;
        for (GemsTransaction transaction : transactions) {
            if (transaction.gems.transactionID == transactionID) {
                removeTransaction = transaction;
                break;
            }
        }
        if (removeTransaction != null) {
            gemsTransactionsUpdate.accumulated -= removeTransaction.gems.accumulated;
            gemsTransactionsUpdate.spent -= removeTransaction.gems.spent;
            if (gemsState.transactionID < removeTransaction.gems.transactionID) {
                gemsState.accumulated += removeTransaction.gems.accumulated;
                gemsState.spent += removeTransaction.gems.spent;
                gemsState.transactionID = removeTransaction.gems.transactionID;
            }
            transactions.remove(removeTransaction);
        }
    }

    // First transaction ID in aggregate
    private int getFirstTransactionID() {
        // With no pending transactions this returns the state's ID, so the loop in updateGems runs
        // only over that one ID.
        return transactions.size() == 0 ? gemsState.transactionID : transactions.get(0).gems.transactionID;
    }

    // Update aggregate gems with last gems state received from server (removes not needed transactions)
    public synchronized boolean updateGems(String response) {

        boolean result = false;

        try {
            // A malformed response or a missing "gems" key throws JSONException, which is caught
            // below and makes the method return false.
            JSONObject gemsJSON = new JSONObject(response).getJSONObject("gems");

            if (gemsJSON != null) {
                boolean hasPrevState = hasGemsState;
                final int prevGems = getGems();
                gemsState.accumulated = gemsJSON.getInt("accumulated");
                gemsState.spent = gemsJSON.getInt("spent");
                gemsState.transactionID = gemsJSON.getInt("txnId");
                hasGemsState = true;

                // Go through all transactions till/including specified one removing pending transactions up to that point
                final int firstTransactionID = getFirstTransactionID();
                // Removes pending IDs from the first one up to the server's txnId. Example:
                // pending 4, 5 and 6 with server txnId 5 removes 4 and 5 and keeps 6. Every ID
                // here is at most the state's ID, so the removed amounts are not folded in,
                // because the server counts already include them.
                for (int i = firstTransactionID; i <= gemsState.transactionID; i++) {
                    removeGemsTransaction(i);
                }

                // If ID is less than last received one then set it to that value
                if (gemsTransactionsUpdate.transactionID < gemsState.transactionID) gemsTransactionsUpdate.transactionID = gemsState.transactionID;

                final int gemsDiff = getGems() - prevGems;

                result = true;
            }
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
        }

        return result;
    }

    // Check if aggregate gems require sync with server
    public synchronized boolean needsSync() {
        boolean syncNeeded = false;
        boolean syncing = false;
        // While a batch is awaiting gemsSynced, no new sync is requested, even if new gems have
        // been added since.
        if (syncingTransactions.size() > 0) syncing = true;
        if (!syncing && (gemsTransactionsUpdate.accumulated > 0 || gemsTransactionsUpdate.spent > 0 || mylandSource.accumulated > 0 || mylandSource.spent > 0)) syncNeeded = true;
        return syncNeeded;
    }

    // Compose JSON data for current aggregate gems
    public synchronized JSONObject getSyncData() {

        // Convert gems to transaction
        if (mylandSource.accumulated > 0) {
            // Pending MYLAND gains and spends become separate transactions before the list is
            // built. Each pending counter is zeroed before conversion so it is not counted twice.
            final int pendingAccumulated = mylandSource.accumulated;
            mylandSource.accumulated = 0;
            addGemsTransaction(Type.MYLAND, pendingAccumulated, 0);
        }
        if (mylandSource.spent > 0) {
            final int pendingSpent = mylandSource.spent;
            mylandSource.spent = 0;
            addGemsTransaction(Type.MYLAND, 0, pendingSpent);
        }

        // Build JSON object
        JSONArray transactionList = new JSONArray();
        // The batch is rebuilt from every pending transaction, so after a failed sync the earlier
        // unconfirmed transactions are sent again along with new ones.
        syncingTransactions.clear();
        int totalAccumulated = 0;
        int totalSpent = 0;
        for (GemsTransaction transaction : transactions) {
            final String source = getGemsSource(transaction.type);
            if (source != null) {
                try {
                    JSONObject transactionJSON = new JSONObject();
                    transactionJSON.put("source", source);
                    transactionJSON.put("accumulated", transaction.gems.accumulated);
                    transactionJSON.put("spent", transaction.gems.spent);
                    transactionJSON.put("txnId", transaction.gems.transactionID);
                    totalAccumulated += transaction.gems.accumulated;
                    totalSpent += transaction.gems.spent;
                    transactionList.put(transactionJSON);
                    syncingTransactions.add(transaction);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Payload shape:
        // {"currency":{"gems":{"sources":[...],"totalAccumulated":n,"totalSpent":n}}}.
        JSONObject gemsJSON = new JSONObject();
        JSONObject currencyJSON = new JSONObject();
        JSONObject returnJSON = new JSONObject();
        try {
            gemsJSON.put("sources", transactionList);
            gemsJSON.put("totalAccumulated", totalAccumulated);
            gemsJSON.put("totalSpent", totalSpent);
            currencyJSON.put("gems", gemsJSON);
            returnJSON.put("currency", currencyJSON);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnJSON;
    }

    // Sync is complete
    public synchronized void gemsSynced(boolean success) {

        // Remove sent values from updates on success
        if (success) {
            // Removes only the transactions that were sent; any transaction created after
            // getSyncData stays pending.
            for (GemsTransaction transaction : syncingTransactions) {
                removeGemsTransaction(transaction.gems.transactionID);
            }
        }

        // On failure the transactions stay pending, and clearing the batch lets needsSync report
        // true again.
        syncingTransactions.clear();
    }

    // Gems state
    private boolean hasGemsState = false;
    /**
     * The server's last reported accumulated, spent and txnId values; hasGemsState gates whether
     * getGems uses them.
     */
    private final GemCounts gemsState = new GemCounts();

    // Table of source and local values
    private final GemCounts mylandSource = new GemCounts();

    // Local counters for aggregate gems transaction that goes to server
    private final GemCounts gemsTransactionsUpdate = new GemCounts();

    // Transaction list that goes to server
    private final List<GemsTransaction> transactions = new ArrayList<GemsTransaction>();

    // Transaction list/table that is being sent to server
    private final List<GemsTransaction> syncingTransactions = new ArrayList<GemsTransaction>();
}

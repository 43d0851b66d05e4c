/*
 * Keeps a running energy score from three counters: energy created from steps, energy earned and
 * energy consumed, with a total of created plus earned minus consumed. Steps convert at one point
 * per walking step and at fixed multipliers for running and stair steps. A separate path takes
 * cumulative device counts and turns them into deltas by remembering the last counts seen. Values
 * load from JSON keys and are written back out with toJsonObject.
 */
package com.briratec.app.model;

import android.util.Log;

import com.briratec.app.constants.AndroidConstants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a holder for energy created, consumed and earned.
 */
public class Energy implements Serializable {

    // Energy created per running and stair step; walking steps count once.
    private static final int ENERGY_RUN_MULTIPLIER = 5;
    private static final int ENERGY_STAIR_MULTIPLIER = 10;

    private long created, consumed, earned;
    /**
     * The last cumulative counts given to updatePebbleCreatedEnergy; they start at 0 and no
     * constructor or resetEnergy clears them.
     */
    private int lastWalking, lastRunning, lastStairs;
    private String dataVersion = AndroidConstants.ACTIVITY_DATA_VERSION;

    public Energy() {
        resetEnergy();
    }

    public Energy(long createdIn, long consumedIn, long earnedIn) {
        created = createdIn;
        consumed = consumedIn;
        earned = earnedIn;
    }

    public Energy(final JSONObject rawEnergyData) {
        // Counters start at 0, so any missing key leaves its counter at 0; a JSONException stops
        // reading at the failing key.
        this();
        try {
            if (rawEnergyData.has("energyCreated")) {
                created = rawEnergyData.getInt("energyCreated");
            }
            if (rawEnergyData.has("energyConsumed")) {
                consumed = rawEnergyData.getInt("energyConsumed");
            }
            if (rawEnergyData.has("energyEarned")) {
                earned = rawEnergyData.getInt("energyEarned");
            }
        } catch (JSONException e) {
            Log.e("Energy", e.getMessage());
        }
    }

    /**
     * Each kind is skipped when it is zero or negative. Example: walking 10, running 2, stairs 1
     * adds 10 + 2*5 + 1*10 = 30.
     */
    public void updateCreatedEnergy(int walking, int running, int stairs) {
        if (walking > 0) {
            created += walking;
        }
        if (running > 0) {
            created += running * ENERGY_RUN_MULTIPLIER;
        }
        if (stairs > 0) {
            created += stairs * ENERGY_STAIR_MULTIPLIER;
        }
    }

    public void updatePebbleCreatedEnergy(int walking, int running, int stairs) {
        // Converts cumulative totals into deltas: with lastWalking 100 and walking 130, only 30 is
        // credited. If a count drops, the negative delta is ignored and the baseline still moves
        // to the new, lower value.
        updateCreatedEnergy(walking - lastWalking, running - lastRunning, stairs - lastStairs);
        lastWalking = walking;
        lastRunning = running;
        lastStairs = stairs;
    }

    public void earnEnergy(int amount) {
        earned += amount;
    }

    public void consumeEnergy(int amount) {
        consumed += amount;
    }

    public void resetEnergy() {
        created = 0;
        consumed = 0;
        earned = 0;
    }

    /**
     * Can be negative when consumed exceeds created plus earned.
     */
    public long getTotalEnergy() {
        return created + earned - consumed;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long amount) {
        created = amount;
    }

    public long getConsumed() {
        return consumed;
    }

    public void setConsumed(long amount) {
        consumed = amount;
    }

    public long getEarned() {
        return earned;
    }

    public void setEarned(long amount) {
        earned = amount;
    }

    public String getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(String dataVersion) {
        this.dataVersion = dataVersion;
    }

    /**
     * Writes the counters under the keys created, consumed and earned, together with dataVersion.
     */
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject()
                .put("dataVersion", dataVersion)
                .put("created", created)
                .put("consumed", consumed)
                .put("earned", earned);
        return jsonObject;
    }
}

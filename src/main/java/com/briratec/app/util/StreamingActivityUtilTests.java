/*
 * Checks that StreamingActivityUtil.makeStreamingDataJson builds an "activityData" array holding
 * exactly one object whose fields match the given ActivityData, plus an "energy" object whose
 * fields match the given Energy. Any JSONException fails the test with its message instead of
 * propagating.
 */
package com.briratec.app.util;

import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamingActivityUtilTests extends AndroidTestCase
{
    @SmallTest
    public void testBuildActivityJson()
    {
        ActivityData activityData = new ActivityData(1, 2, 3, 4.0, 5.0, 6.0);
        // The activity date must be set before building the JSON because the test compares it with
        // the "activityDate" string in the output.
        activityData.setActivityDate(DateUtil.getCurrentDateAsString());
        Energy energy = new Energy(200L,300L,400L);
        try
        {
            JSONObject jsonObject = StreamingActivityUtil.makeStreamingDataJson(activityData, energy);
            Assert.assertTrue(jsonObject.has("activityData"));
            JSONArray activityArray = jsonObject.getJSONArray("activityData");
            Assert.assertEquals(1,activityArray.length());
            JSONObject activityObject = activityArray.getJSONObject(0);
            Assert.assertEquals(activityData.getWalkCount(), activityObject.getInt("walkCount"));
            Assert.assertEquals(activityData.getRunCount(), activityObject.getInt("runCount"));
            Assert.assertEquals(activityData.getStairCount(), activityObject.getInt("stairCount"));
            // Both sides are boxed as Double so assertEquals compares them with Double.equals,
            // which requires an exact match with no tolerance.
            Assert.assertEquals(Double.valueOf(activityData.getCalories()), Double.valueOf(activityObject.getDouble("calories")));
            Assert.assertEquals(Double.valueOf(activityData.getDistance()), Double.valueOf(activityObject.getDouble("distance")));
            Assert.assertEquals(Double.valueOf(activityData.getActivitySeconds()), Double.valueOf(activityObject.getDouble("activitySeconds")));
            Assert.assertEquals(activityData.getActivityDate(), activityObject.getString("activityDate"));
            // The energy values are read back with getInt, so the check only covers values that
            // fit in an int, such as 200, 300 and 400 here.
            Assert.assertTrue(jsonObject.has("energy"));
            JSONObject energyObject = jsonObject.getJSONObject("energy");
            Assert.assertEquals(energy.getCreated(), energyObject.getInt("created"));
            Assert.assertEquals(energy.getConsumed(), energyObject.getInt("consumed"));
            Assert.assertEquals(energy.getEarned(), energyObject.getInt("earned"));

        }
        catch (JSONException e)
        {
            Assert.fail(e.getMessage());
        }

    }
}

/*
 * Holds a user's body data (height, weight, stride length, birthday, unit and gender codes) as a
 * serializable model object. updateProfile merges values from a JSON object, keeping fields whose
 * keys are missing; setHeight also derives stride length from height, while the constructors and
 * updateProfile do not.
 */
package com.briratec.app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Serializable
{
    private static final long serialVersionUID = 1L;

    private double height;
	
	private double weight;
	
	private double strideLength;
	
	private String birthday;
	
	private int units;
	
	private int gender;
	
	/**
	 * All numeric fields start at zero and birthday at null.
	 */
	public Profile()
	{
		
	}
	
	/**
	 * strideLength stays 0 here, because height is assigned directly rather than through
	 * setHeight.
	 */
	public Profile(double height, double weight, String birthday, int units, int gender)
	{
		this.height = height;
		this.weight = weight;
		this.birthday = birthday;
		this.units = units;
		this.gender = gender;
	}
	
	/**
	 * Keys are read in order height, weight, units, strideLength, gender, birthday; a
	 * JSONException such as a non-numeric height stops at that key, so earlier fields keep their
	 * new values and later ones are skipped.
	 */
	public void updateProfile(JSONObject rawProfile)
	{
		try
		{
			if (rawProfile.has("height")) {
                if (!rawProfile.isNull("height")) {
                    this.height = rawProfile.getDouble("height");
                } else {
                    // Only height is cleared by an explicit JSON null; a null for any other key
                    // keeps the current value.
                    this.height = 0.0;
                }
            }
			if (rawProfile.has("weight")  && !rawProfile.isNull("weight"))
				this.weight = rawProfile.getDouble("weight");
			if (rawProfile.has("units") && !rawProfile.isNull("units"))
				this.units = rawProfile.getInt("units");
			// A stride length taken from the JSON is stored as given and is not recomputed from
			// height.
			if (rawProfile.has("strideLength") && !rawProfile.isNull("strideLength"))
				this.strideLength = rawProfile.getDouble("strideLength");
			if (rawProfile.has("gender") && !rawProfile.isNull("gender"))
				this.gender = rawProfile.getInt("gender");
			if (rawProfile.has("birthday") && !rawProfile.isNull("birthday"))
				this.birthday = rawProfile.getString("birthday");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public int getGender()
	{
		return gender;
	}
	
	public void setGender(int gender)
	{
		this.gender = gender;
	}

	public double getHeight()
	{
		return height;
	}
	
	public void setHeight(double height)
	{
		this.height = height;
		//stride length = 41.4% of height
		this.strideLength = this.height * 0.414f;
	}

	public double getWeight()
	{
		return weight;
	}
	
	public void setWeight(double weight)
	{
		this.weight = weight;
	}
	
	public double getStrideLength()
	{
		return strideLength;
	}

	public void setStrideLength(double strideLength)
	{
		this.strideLength = strideLength;
	}
	
	public String getBirthday()
	{
		return birthday;
	}

	public void setBirthday(String birthday)
	{
		this.birthday = birthday;
	}
	
	public int getUnits()
	{
		return this.units;
	}
	
	public void setUnits(int units)
	{
		this.units = units;
	}
}

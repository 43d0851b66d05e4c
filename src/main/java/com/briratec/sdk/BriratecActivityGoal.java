package com.briratec.sdk;

import java.io.Serializable;

public class BriratecActivityGoal implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum GoalType {
		BRIRATEC_GOAL_TYPE_STEPS,
		BRIRATEC_GOAL_TYPE_WALKING,
		BRIRATEC_GOAL_TYPE_RUNNING,
		BRIRATEC_GOAL_TYPE_STAIRS,
		BRIRATEC_GOAL_TYPE_ACTIVITY_MIN,
		BRIRATEC_GOAL_TYPE_DISTANCE,
		BRIRATEC_GOAL_TYPE_CALORIES,
		BRIRATEC_GOAL_TYPE_NONE
	}

	/**
	 * @param type value to set type to
	 * @param goal value of the goal
	 */
	public BriratecActivityGoal(GoalType type, double goal) {
		this.type = type;
		this.goal = goal;
	}
	
	public GoalType getType() {
		return type;
	}

	/**
	 * The index follows declaration order in GoalType, so reordering or inserting constants
	 * changes the value returned.
	 */
	public int getTypeIndex() {
		return type.ordinal();
	}
	
	public double getGoal() {
		return goal;
	}
	
	// data members
	private BriratecActivityGoal() {} // no public default constructor
	/**
	 * These defaults remain only when the private constructor is used.
	 */
	private GoalType type = GoalType.BRIRATEC_GOAL_TYPE_NONE;
	private double goal = 0.0d;
}

package com.briratec.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * {@code BriratecMilestoneGroup} is a collection of milestone goal data. This is used to set
 * a group of fitness goals of different types, all with their own target values.
 */
public class BriratecMilestoneGroup {
    private final Map<BriratecActivityGoal.GoalType, BriratecActivityGoal> goalMap;

    public BriratecMilestoneGroup(){
        goalMap = new HashMap<BriratecActivityGoal.GoalType, BriratecActivityGoal>();
    }

    public BriratecMilestoneGroup(Map<BriratecActivityGoal.GoalType, BriratecActivityGoal> initialMap){
        goalMap = initialMap;
    }

    /**
     * Creates a milestone goal group using simultaneous targets for step count, distance,
     * combined activity time, and calorie expenditure.
     * @param goalSteps Target number of steps for completion of the goal.
     * @param goalMiles Target distance in miles for completion of the goal.
     * @param goalMin Target active minutes for completion of the goal.
     * @param goalCal Target calories burned for completion of the goal.
     */
    public BriratecMilestoneGroup(double goalSteps, double goalMiles, double goalMin, double goalCal){
        goalMap = new HashMap<BriratecActivityGoal.GoalType, BriratecActivityGoal>();
        setGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STEPS, goalSteps);
        setGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_DISTANCE, goalMiles);
        setGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_ACTIVITY_MIN, goalMin);
        setGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_CALORIES, goalCal);
    }

    public BriratecMilestoneGroup(double goalSteps, double goalMiles, double goalMin, double goalCal, double goalStairs, double goalSleep){
        goalMap = new HashMap<BriratecActivityGoal.GoalType, BriratecActivityGoal>();
        setGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STEPS, goalSteps);
        setGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_DISTANCE, goalMiles);
        setGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_ACTIVITY_MIN, goalMin);
        setGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_CALORIES, goalCal);
        setGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STAIRS, goalStairs);
    }

    /**
     * Adds or overwrites a goal with the type and target contained nested in the
     * provided activity goal object.
     * @param goal Activity goal object to add to this milestone goal group.
     */
    public void setGoal(BriratecActivityGoal goal){
        goalMap.put(goal.getType(),goal);
    }

    /**
     * Adds or overwrites a goal with the type and target provided.
     * @param type The type of the new goal.
     * @param value The target numerical value of the new goal.
     */
    public void setGoal(BriratecActivityGoal.GoalType type, double value){
        setGoal(new BriratecActivityGoal(type,value));
    }

    /**
     * Returns the goal contained in the milestone goal group.
     * @param type The type of the goal.
     * @return The goal of the given type. If no matching goal was found,
     * {@code null} will be returned.
     */
    public BriratecActivityGoal getGoal(BriratecActivityGoal.GoalType type){
        return goalMap.get(type);
    }

    protected Map<BriratecActivityGoal.GoalType, BriratecActivityGoal> getMap(){
        return goalMap;
    }

    /** Returns all of the activity goals inside the milestone group in an array. **/
    public BriratecActivityGoal[] toArray() {
        BriratecActivityGoal[] arr = new BriratecActivityGoal[goalMap.size()];
        return goalMap.values().toArray(arr);
    }
}

// Stand-in for Google Play services' Fitness API (see common.api.Api): the value of one field.
package com.google.android.gms.fitness.data;

public final class Value {
    private double number;
    private String activity;

    public void setInt(int value) {
        number = value;
    }

    public void setFloat(float value) {
        number = value;
    }

    public void setActivity(String value) {
        activity = value;
    }

    public int asInt() {
        return (int) number;
    }

    public float asFloat() {
        return (float) number;
    }

    public String asActivity() {
        return activity;
    }
}

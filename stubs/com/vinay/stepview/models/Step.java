// Stand-in for the step model of the unserved step-view library com.vinay.stepview.
package com.vinay.stepview.models;

public class Step {

    public enum State { NOT_COMPLETED, CURRENT, COMPLETED }

    private String name;
    private final State state;

    public Step(String name, State state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public State getState() {
        return state;
    }
}

package com.borland.primetime.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/** Stand-in for a JBuilder OpenTools action group: a named list of actions, shown as one menu. */
public class ActionGroup {
    private final String name;
    private final List<Action> actions = new ArrayList<>();

    public ActionGroup(String name) {
        this.name = name;
    }

    public void add(Action action) {
        actions.add(action);
    }

    public String getName() {
        return name;
    }

    public List<Action> getActions() {
        return actions;
    }
}

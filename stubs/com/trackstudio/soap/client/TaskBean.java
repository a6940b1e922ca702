package com.trackstudio.soap.client;

/** Stand-in for the tracker client's task bean: a task's (or project's) id and name. */
public class TaskBean {
    private final String id;
    private final String name;

    public TaskBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

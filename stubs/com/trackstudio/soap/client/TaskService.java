package com.trackstudio.soap.client;

import java.io.IOException;

/** Stand-in for the tracker's task service. */
public class TaskService extends Service {
    public TaskService(String url) {
        super(url);
    }

    public TaskBean[] getProjectList(String session) throws IOException {
        String[] lines = call("getProjectList", session);
        TaskBean[] projects = new TaskBean[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] bean = bean(lines[i]);
            projects[i] = new TaskBean(bean[0], bean[1]);
        }
        return projects;
    }

    /** Creates a task under parentId and returns its id. */
    public String createTask(String session, String parentId, String userId, String categoryId, String name)
            throws IOException {
        return call("createTask", session, parentId, userId, categoryId, name)[0];
    }

    /** Stores the given values on the task; the three plain texts are kept as given. */
    public void updateTask(String session, String taskId, String number, String name, String description,
            String text1, String text2, String text3, String categoryId, String priorityId, String parentId,
            String handlerUserId, boolean flag) throws IOException {
        call("updateTask", session, taskId, number, name, description, text1, text2, text3, categoryId,
                priorityId, parentId, handlerUserId, String.valueOf(flag));
    }
}

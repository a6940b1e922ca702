package com.trackstudio.soap.client;

import java.io.IOException;

/** Stand-in for the tracker's category service. */
public class CategoryService extends Service {
    public CategoryService(String url) {
        super(url);
    }

    /** The categories that a new task under the given task or project may take. */
    public CategoryBean[] getAvailableCategoryList(String session, String taskId) throws IOException {
        String[] lines = call("getAvailableCategoryList", session, taskId);
        CategoryBean[] categories = new CategoryBean[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] bean = bean(lines[i]);
            categories[i] = new CategoryBean(bean[0], bean[1]);
        }
        return categories;
    }
}

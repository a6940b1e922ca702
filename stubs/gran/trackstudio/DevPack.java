package gran.trackstudio;

import com.trackstudio.soap.client.CategoryService;
import com.trackstudio.soap.client.TaskService;
import com.trackstudio.soap.client.UserService;

/**
 * Stand-in for the tracker's client library: hands out the three services, each of which talks
 * over HTTP to the tracker at the given URL.
 */
public class DevPack {
    private final UserService userService;
    private final TaskService taskService;
    private final CategoryService categoryService;

    public DevPack(String url) {
        userService = new UserService(url);
        taskService = new TaskService(url);
        categoryService = new CategoryService(url);
    }

    public UserService getUserService() {
        return userService;
    }

    public TaskService getTaskService() {
        return taskService;
    }

    public CategoryService getCategoryService() {
        return categoryService;
    }
}

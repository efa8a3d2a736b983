// Stand-in for the host platform: the workflow engine, holding the processes the host's part starts.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WorkflowServiceHelper {
    /** A running process of a bill: its instance, its open task and the task's approvers. */
    public record Process(long instanceId, long taskId, List<Long> approvers) {}

    /** A completed task, as the module completed it. */
    public record CompletedTask(Long taskId, Long userId, String decision, String comment) {}

    private static final Map<String, Process> PROCESSES = new ConcurrentHashMap<>();
    private static final List<CompletedTask> COMPLETED = new CopyOnWriteArrayList<>();
    private static final List<Long> ABANDONED = new CopyOnWriteArrayList<>();

    private WorkflowServiceHelper() {
    }

    public static List<Long> getApproverByBusinessKey(String businessKey) {
        Process process = PROCESSES.get(businessKey);
        return process == null ? new ArrayList<>() : new ArrayList<>(process.approvers());
    }

    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        Process process = PROCESSES.get(businessKey);
        return process != null && process.approvers().contains(userId) ? process.taskId() : null;
    }

    /** Completing the open task ends the process. */
    public static void completeTask(Long taskId, Long userId, String decision, String comment) {
        COMPLETED.add(new CompletedTask(taskId, userId, decision, comment));
        PROCESSES.values().removeIf(p -> taskId != null && p.taskId() == taskId);
    }

    public static boolean inProcess(String businessKey) {
        return PROCESSES.containsKey(businessKey);
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        Process process = PROCESSES.get(businessKey);
        return process == null ? null : process.instanceId();
    }

    public static void abandon(Long processInstanceId) {
        ABANDONED.add(processInstanceId);
        PROCESSES.values().removeIf(p -> processInstanceId != null && p.instanceId() == processInstanceId);
    }

    /** For the host's part: the bill (business key = its id) is now in the given process. */
    public static void startProcess(String businessKey, Process process) {
        PROCESSES.put(businessKey, process);
    }

    /** For the host's part: the tasks completed, oldest first. */
    public static List<CompletedTask> getCompletedTasks() {
        return new ArrayList<>(COMPLETED);
    }

    /** For the host's part: the process instances abandoned, oldest first. */
    public static List<Long> getAbandoned() {
        return new ArrayList<>(ABANDONED);
    }

    /** For the host's part: no bill is in a process and nothing is recorded. */
    public static void clear() {
        PROCESSES.clear();
        COMPLETED.clear();
        ABANDONED.clear();
    }
}

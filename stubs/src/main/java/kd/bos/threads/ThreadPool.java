// Stand-in for the host platform: a pool that runs work, optionally under a given request.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    void execute(Runnable task);

    void execute(Runnable task, RequestContext context);
}

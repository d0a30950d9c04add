/*
 * Rate-limits work in two separate ways. The static performMethodCall path queues reflective calls
 * by method name and, at most once per delay, runs the oldest forced call or else the newest one,
 * dropping the older ones it passes. A Timer re-checks that queue and hops back onto the Handler's
 * thread, so init must run first on a thread with a Looper. The doWorkWithLimit path keeps one
 * bounded queue per work type ID in a lazily created shared instance. Each queue is drained by its
 * own thread, which runs each kept Runnable on the main thread and then sleeps for the limit.
 */
package com.velnovex.utils;

import android.os.Handler;

import com.velnovex.VelnovexApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/** Used to perform method calls on a timer to prevent overwhelming the API
 * handles calls via the method's name as a String, so calling this with a method
 * that isn't present, will fail.
 */
public class MethodCallLimiter {
    /**
     * Pending reflective calls in arrival order, shared by performMethodCall and the timer-driven
     * processCallList.
     */
    private static List<MethodDelayed> callList = new ArrayList<MethodDelayed>();
    private static Timer timer;
    private static Handler handler;

    /**
     * Wall-clock time in ms of the last processing round; 0 lets the first call run at once.
     */
    private static long lastTime = 0;

    private static class MethodDelayed {
        private final String methodName;
        private final Object target;
        private final boolean forceExec;

        private final Object[] args;
        public MethodDelayed(String methodName, Object target, boolean force, Object... args) {
            this.methodName = methodName;
            this.target = target;
            forceExec = force;
            this.args = args;
        }

        public void execMethod() {
            if (target != null) {
                // getMethods lists public methods including inherited ones, and the first with the
                // right name runs whatever its parameter types. A failing call is printed and
                // skipped, and a null target does nothing.
                for (Method method : target.getClass().getMethods()) {
                    if (method.getName().equals(methodName)) {
                        try {
                            method.invoke(target, args);
                            return; // only the first method with a matching name is invoked
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            }
        }

    }

    public static void init() {
        handler = new Handler();
    }

    /**
     * Each call cancels any pending timer, so only the most recent schedule fires, once, after
     * delay ms.
     */
    private static void restartTimerWithDelay(final long delay) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer callbacks run on the Timer's own thread; posting moves processing onto
                    // the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            processCallList(delay);
                        }
                    });
                }
            }, delay);
    }

    private static void processCallList(final long delay) {
        long currentTime = new DateTime().getMillis();
        // Within delay ms of the previous round nothing runs, and the re-armed timer below retries
        // later.
        if (currentTime - lastTime > delay) {
            lastTime = currentTime;
            ArrayList<MethodDelayed> toRemove = new ArrayList<MethodDelayed>();
            // Takes entries from the oldest up to the first forced one or the last one, runs that
            // single entry and drops the rest. For example, [A, B forced, C] drops A, runs B and
            // keeps C for a later round. equals here is identity.
            for (MethodDelayed md : callList) {
                toRemove.add(md);
                if (md.forceExec || md.equals(callList.get(callList.size() - 1))) {
                    md.execMethod();
                    break;
                }
            }
            callList.removeAll(toRemove);
        }
        // While entries remain, a timer keeps rounds going every delay ms.
        if (callList.size() > 0)
            restartTimerWithDelay(delay);
    }

    public static void performMethodCall(String methodName, Object target, long timeDelay, boolean forced, Object... args) {
        // Each call tries a round immediately, so the first call after a quiet period runs at
        // once.
        callList.add(new MethodDelayed(methodName, target, forced, args));
        processCallList(timeDelay);
    }


    /**
     * General class to be used everywhere you want to execute code but it is throwing errors 
     * because it's being invoked too many times per second.
     * The time intervals you want to use for different tasks are different. 
     * This gives you an easy way to do that.
     * 
     * TODO this is not thread safe.
     */
    
    public static MethodCallLimiter gInstance = null;
    
    /**
     * One queue per work type ID; a null value marks a type whose draining thread has finished.
     */
    private Map<Integer, BlockingQueue<LimitWorker>> workersMap;
    private ExecutorService service = Executors.newFixedThreadPool(1);
    
    public MethodCallLimiter() {
        workersMap = new HashMap<Integer, BlockingQueue<LimitWorker>>();
    }
    
    /**
     * Lazily creates the single instance used by both static doWorkWithLimit overloads.
     */
    private static MethodCallLimiter sharedLimiter() {
        if (gInstance == null) {
            gInstance = new MethodCallLimiter();
        }
        return gInstance;

    }
    
    public static void doWorkWithLimit(int workTypeID, long limit,  boolean force, Runnable runnable) {
        sharedLimiter().addWorkerWithLimit(workTypeID, limit, force, runnable);
    }
    
    /**
     * Same as the overload above with force false.
     */
    public static void doWorkWithLimit(int workTypeID, long limit, Runnable runnable) {
        sharedLimiter().addWorkerWithLimit(workTypeID, limit, false, runnable);
    }
    
    public void addWorkerWithLimit(final int workTypeID, final long limit, boolean force, Runnable runnable) {
        boolean firstTime = false;
        // A queue is created, and a draining thread started below, only when the type has none or
        // its last thread has ended.
        if (!workersMap.containsKey(workTypeID) || workersMap.get(workTypeID) == null)  {
            firstTime = true;
            workersMap.put(workTypeID, new ArrayBlockingQueue<LimitWorker>(999));
        }

        final BlockingQueue<LimitWorker> workers = workersMap.get(workTypeID); 
        // offer returns false and the runnable is dropped when 999 workers are already queued.
        workers.offer(new LimitWorker(force, runnable));
        if (firstTime) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // limit doubles as the poll timeout: the thread ends once the queue stays
                        // empty for limit ms.
                        LimitWorker worker = workers.poll(limit, TimeUnit.MILLISECONDS);
                        while (worker != null) { 
                            // Non-forced workers are skipped when a newer one is already queued
                            if (worker.forceExec || workers.peek() == null) {
                                // After each run the thread sleeps limit ms, so runs of one type
                                // are at least limit apart. For example, with limit 100, three
                                // unforced runnables queued together result in only the third
                                // running.
                                VelnovexApp.runOnMainThread(worker);
                                Thread.sleep(limit);
                            }
                            worker = workers.poll(limit, TimeUnit.MILLISECONDS);
                        }
                        // Marks the type as idle so the next addWorkerWithLimit starts a fresh
                        // thread with a fresh queue.
                        workersMap.put(workTypeID, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }).start();
        }
    }
    
    
    /**
     * Pairs a Runnable with its force flag; the no-argument form has no runnable and does nothing
     * when run.
     */
    class LimitWorker implements Runnable {
        public boolean forceExec = false;
        private Runnable runnable;
        
        public LimitWorker() {

        }
        
        public LimitWorker(boolean force, Runnable theRunnable) {
            forceExec = force;
            runnable = theRunnable;
        }
        
        @Override
        public void run() {
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}

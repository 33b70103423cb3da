/*
 * Writes thread dumps to an OssLog at error level from the JVM's ThreadMXBean snapshot of all live
 * threads, locked monitors and synchronizers included. Both public methods build one text block in
 * which toString formats each thread. Each entry shows the thread's header and lock owner, up to
 * 20 frames with the monitors held at each, any locked synchronizers, then its blocked and waited
 * times. dumpStackTraces also gathers the full, uncut frames of the thread IDs it is given and
 * logs them as a separate entry before the full dump. A null logger, and for dumpStackTraces null
 * or empty IDs, returns at once without logging.
 */
package com.huawei.bsp.util;

import com.huawei.bsp.log.OssLog;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/*********************************************************************
**This class is used to dump the stack information of threads to a log.
*********************************************************************/

public class StackDumpUtil {

    /**
     * Fetched once from ManagementFactory; the platform bean serves the whole JVM.
     */
    private static final ThreadMXBean THREAD_MXBEAN = ManagementFactory.getThreadMXBean();

    /***********************************************************************
     * Function: dumpAllStackTraces
     * @Description Used to dump the full stack.
     * @param logger
     * @return void
     ***********************************************************************/
    public static void dumpAllStackTraces(OssLog logger) {
        if (logger == null) {
            return;
        }

        StringBuffer threadStacks = new StringBuffer();

        // Passing true for both flags makes each ThreadInfo carry locked monitors and
        // synchronizers, which toString reads.
        ThreadInfo[] allThreadInfos = THREAD_MXBEAN.dumpAllThreads(true, true);

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("The full stack is follow:").append(System.lineSeparator());

        for (ThreadInfo threadInfo : allThreadInfos) {
            StackTraceElement[] stackTraces = threadInfo.getStackTrace();
            stringBuffer.append(toString(threadInfo));
            // Blocked and waited times are -1 unless thread contention monitoring is enabled on
            // the JVM.
            stringBuffer.append("blockTime: "+threadInfo.getBlockedTime());
            stringBuffer.append(System.lineSeparator());
            stringBuffer.append("waitTime: "+threadInfo.getWaitedTime());
            stringBuffer.append(System.lineSeparator());

            // 记录各线程的栈
            threadStacks.append(threadInfo.getThreadName()).append(" :").append(System.lineSeparator());
            for (StackTraceElement stackTrace : stackTraces) {
                threadStacks.append(stackTrace.toString()).append(System.lineSeparator());
            }
        }

        logger.error(stringBuffer.toString());
    }

    /***********************************************************************
     * Function: dumpStackTraces
     * @Description used to dump full stack traces.
     * @param logger 记录器
     * @param threadIds 要获取信息的线程ID的集合
     * @return void
     ***********************************************************************/
    public static void dumpStackTraces(OssLog logger, long[] threadIds) {

        if (logger == null || threadIds == null || threadIds.length == 0) {
            return;
        }


        StringBuffer deadlockThreads = new StringBuffer();

        // Every thread is formatted, not only the given ones. The IDs only choose which threads
        // also get their full frames in the deadlock section.
        ThreadInfo[] allThreadInfos = THREAD_MXBEAN.dumpAllThreads(true, true);

        StringBuffer loggerBuffer = new StringBuffer();
        loggerBuffer.append("The full stack is follow:").append(System.lineSeparator());

        for (ThreadInfo threadInfo : allThreadInfos) {
            StackTraceElement[] stackTraces = threadInfo.getStackTrace();
            loggerBuffer.append(toString(threadInfo));
            loggerBuffer.append("blockTime: "+threadInfo.getBlockedTime()).append(System.lineSeparator());
            loggerBuffer.append("waitTime: "+threadInfo.getWaitedTime()).append(System.lineSeparator());

            // 记录死锁线程
            for (long deadLockThreadId : threadIds) {
                if (threadInfo.getThreadId() == deadLockThreadId) {
                    deadlockThreads.append(threadInfo.getThreadName()).append(System.lineSeparator());
                    for (StackTraceElement stackTrace : stackTraces) {
                        deadlockThreads.append(stackTrace.toString()).append(System.lineSeparator());
                    }
                    // Stops at the first matching ID, so a repeated ID does not repeat the thread.
                    // An ID with no live thread adds nothing.
                    break;
                }
            }
        }

        // The matched threads are logged before the full dump, each name followed by all its
        // frames.
        logger.error("The deadlock thread are : {}", deadlockThreads.toString());
        logger.error(loggerBuffer.toString());
    }


    /**
     * Caps output at 20 frames per thread. The deadlock section in dumpStackTraces prints frames
     * without this cap.
     */
    private static String toString(ThreadInfo aThreadInfo) {
        // 栈帧
        StackTraceElement[] stackTrace  = aThreadInfo.getStackTrace();
        // 被锁定的信息监控
        MonitorInfo[] lockedMonitors = aThreadInfo.getLockedMonitors();
        // 最多输出20个栈帧
        return toString(aThreadInfo, stackTrace, lockedMonitors, 20);
    }


    /**
     * Formats the thread header, lock details, stack frames and locked synchronizers.
     */
    private static String toString(ThreadInfo aThreadInfo, StackTraceElement[] stackTrace, MonitorInfo[] lockedMonitors, int maxFrames) {
        // Header such as "worker-1" Id=12 BLOCKED. The lock name, and the owning thread's name and
        // Id, are added only when the snapshot has them.
        StringBuilder strBuilder = new StringBuilder("\"" + aThreadInfo.getThreadName() + "\"" +" Id=" + aThreadInfo.getThreadId() + " " + aThreadInfo.getThreadState());

        // 如果状态是BLOCKED,WAITING以及TIMED_WAITING则获取阻塞对象和拥有得线程
        if (aThreadInfo.getLockName() != null) {
            strBuilder.append(" on " + aThreadInfo.getLockName());
        }
        if (aThreadInfo.getLockOwnerName() != null) {
            strBuilder.append(" owned by \"" + aThreadInfo.getLockOwnerName() + "\"" + " Id=" + aThreadInfo.getLockOwnerId());
        }
        if (aThreadInfo.isSuspended())
            strBuilder.append(" (suspended)");
        if (aThreadInfo.isInNative())
            strBuilder.append(" (in native)");

        strBuilder.append(stackFramesToString(aThreadInfo, stackTrace, lockedMonitors, maxFrames));

        // Ownable synchronizers held by the thread, such as ReentrantLock instances. They are
        // listed with a count only when there are any.
        LockInfo[] locks = aThreadInfo.getLockedSynchronizers();
        if (locks.length > 0) {
            strBuilder.append(System.lineSeparator()).append("\tNumber of locked synchronizers = " + locks.length);
            strBuilder.append(System.lineSeparator());
            for (LockInfo li : locks) {
                strBuilder.append("\t- " + li);
                strBuilder.append(System.lineSeparator());
            }
        }
        strBuilder.append(System.lineSeparator());

        return strBuilder.toString();
    }

    /**
     * Formats up to maxFrames stack frames with the lock and monitor information at each frame.
     */
    private static String stackFramesToString(ThreadInfo threadInfo, StackTraceElement[] stackTrace, MonitorInfo[] lockedMonitors, int maxFrames) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(System.lineSeparator());

        // Declared outside the loop so that afterwards it holds the number of frames printed,
        // which decides whether the cut marker is needed.
        int index = 0;

        for (index = 0; index < stackTrace.length && index < maxFrames; index++) {
            StackTraceElement ste = stackTrace[index];
            strBuilder.append("\tat " + ste.toString());
            strBuilder.append(System.lineSeparator());

            // The blocked or waiting line goes right after the top frame, where the thread is
            // stopped. Other states with lock info add nothing.
            if(index == 0 && threadInfo.getLockInfo() != null ){
                Thread.State ts = threadInfo.getThreadState();
                switch (ts) {
                    case BLOCKED://如果是锁的话就是阻塞信息
                        strBuilder.append("\t-  blocked on " + threadInfo.getLockInfo());
                        strBuilder.append(System.lineSeparator());
                        break;
                    case WAITING://等待一个信号量
                    case TIMED_WAITING://等待一个时间
                        strBuilder.append("\t-  waiting on " + threadInfo.getLockInfo());
                        strBuilder.append(System.lineSeparator());
                        break;
                    default:
                }
            }

            //locks和monitor信息
            for (MonitorInfo mInfo : lockedMonitors) {
                // A monitor locked at depth d is printed after frame d, so monitors held below
                // maxFrames frames are not shown. A depth of -1 means unknown and matches no
                // frame.
                if (mInfo.getLockedStackDepth() == index) {
                    strBuilder.append("\t-  locked " + mInfo);
                    strBuilder.append(System.lineSeparator());
                }
            }
        }

        // E.g. with 35 frames and maxFrames 20, frames 0 to 19 are written and index ends at 20.
        // Since 20 < 35, a tab-indented ... line marks the cut.
        if (index < stackTrace.length) {
            strBuilder.append("\t...");
            strBuilder.append(System.lineSeparator());
        }

        return  strBuilder.toString();
    }

}

/*
 * Generates trace and span ids as fixed-layout strings. Synchronized methods share one small state
 * array that holds, for each id kind, the last millisecond used and a 0 to 9999 sequence within
 * it. A trace id is the 13-digit millisecond time, a 16-character hash of the process name and a
 * 4-digit sequence. A span id replaces the time with 7 digits of milliseconds elapsed since its
 * trace id's time. Both return an empty string when the clock is behind the last time used.
 * downsizeId separately turns numeric id strings into base 36.
 */
package com.huawei.talc.woodpecker.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.Locale;

public class IDUtil
{
  private static final OssLog LOGGER = OssLogFactory.getLogger(IDUtil.class);
  //traceId总长度
  private static final int TRACE_ID_LENGTH = 33;
  //自增序列上限，4位表示0-9999
  private static final long MAX_SEQUENCE = 9999L;
  //节点的唯一值string
  private static final String WORK_ID = getWorkId();
  //四个元素，分别为全局变量TRACE//SPAN对应逻辑时间戳及在该时间戳下的自增序列
  private static long[] tempArray = new long[]{0, 0, -1, -1};

  /**
   * traceId 生成算法：13位timeStamp + 16位程序hash固定值 + 4位自增长序列，总共33位长度
   *
   * @return String traceID
   */
  public static synchronized String getTraceId()
  {
    long currTime = getNewTime();
    if (currTime < tempArray[0])
    {
      return "";
    }
    //更新时间戳及自增序列
    currTime = getCurrTime(true,currTime);
    StringBuffer buffer = new StringBuffer();
    buffer.append(currTime).append(WORK_ID).append(String
        .format(Locale.ROOT, "%04d", tempArray[2]));
    return buffer.toString();
  }

  /**
   * 由traceID生成
   *
   * @param traceId String
   * @return String spanId
   */
  public static synchronized String getSpanId(String traceId)
  {
    if ((traceId.isEmpty()) || (traceId.length() != TRACE_ID_LENGTH))
    {
      LOGGER.error("traceId %{} is invalid", traceId);
      return "";
    }
    // The first 13 characters are read back as the trace's millisecond time. A trace stamped later
    // than the current clock yields an empty span id.
    long traceTime = Long.parseLong(traceId.substring(0, 13));
    long currTime = getNewTime();
    if((currTime < tempArray[1]) || (traceTime > currTime))
    {
      return "";
    }
    //更新时间戳及自增序列
    currTime = getCurrTime(false,currTime);
    StringBuffer buffer = new StringBuffer();
    // %07d pads the elapsed time to at least seven digits, so a span taken 1500 ms after its trace
    // starts with 0001500.
    buffer.append(String.format(Locale.ROOT, "%07d", Math.subtractExact(currTime, traceTime)))
        .append(WORK_ID).append(String.format(Locale.ROOT, "%04d", tempArray[3]));
    return buffer.toString();
  }

  private static long getCurrTime(boolean isTrace,long currTime)
  {
    int flag = isTrace ? 0 : 1;
    // tempArray holds the trace and span times at indexes 0 and 1 and their sequences at 2 and 3.
    // flag picks the pair, so trace and span sequences count independently; a third trace id in
    // the same millisecond gets sequence 0002.
    if (currTime == tempArray[0 + flag])
    {
      ++tempArray[2 + flag];
      // Past 9999 the generator waits for the next millisecond and starts the sequence at 0 again.
      if (tempArray[2 + flag] > MAX_SEQUENCE)
      {
        currTime = getNextMill(isTrace);
        tempArray[2 + flag] = 0L;
      }
    }
    else
    {
      tempArray[2 + flag] = 0L;
    }
    tempArray[0 + flag] = currTime;
    return currTime;
  }

  private static long getNextMill(boolean isTrace)
  {
    //等待直到进入下一毫秒
    int flag = isTrace ? 0 : 1;
    long mill = getNewTime();
    // Busy-waits on the clock until it passes the last time stored for this id kind.
    while (mill <= tempArray[0 + flag])
    {
      mill = getNewTime();
    }
    return mill;
  }

  private static long getNewTime()
  {
    return System.currentTimeMillis();
  }

  /**
   * 16位程序hash固定值
   *
   * @return String workId
   */
  private static String getWorkId()
  {
    String processId = Constant.SYSTEM_ENV_VAR_IMPL.getProcessName();
    // %16s left-pads the hex hash with spaces to 16 characters, keeping the id length fixed when
    // the hash has fewer hex digits.
    return String.format(Locale.ROOT, "%16s", sdbmHash64(processId));
  }

  /**
   * sdbm哈希算法获取64bit hash值，作为APP ID
   *
   * @param str processname变量
   * @return String
   */
  private static String sdbmHash64(String str)
  {
    if ((str == null) || ("".equals(str)))
    {
      return "";
    }
    long hash = 0;
    for (char ch : str.toCharArray())
    {
      // This is hash * 65599 + ch, with long overflow wrapping silently.
      hash = ch + (hash << 6) + (hash << 16) - hash;
    }
    return Long.toHexString(hash);
  }

  /**
   * 将id压缩为36进制
   *
   * @param id String
   * @return String
   */
  public static String downsizeId(String id)
  {
    if ((id == null) || ("".equals(id)))
    {
      return "0";
    }
    long longId = 0;
    boolean formatExcFlag = false;
    try
    {
      longId = Long.parseLong(id);
    }
    catch (NumberFormatException e)
    {
      formatExcFlag = true;
    }
    if (formatExcFlag)
    {
      return id;
    }
    // Numeric ids are shortened to base 36, so "1295" becomes "zz". Non-numeric ids come back
    // unchanged from the branch above.
    return Long.toString(longId, 36);

  }
}

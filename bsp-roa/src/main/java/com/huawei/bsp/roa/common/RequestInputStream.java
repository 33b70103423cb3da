/*
 * Wraps a request body stream and reads it whole as UTF-8 text. A size cap comes from the
 * REQUEST_MAXBODYSIZE system property. It is read once when the class loads and shared by all
 * instances. getBodyStrForRequest enforces the cap, while getBodyStr reads without one. Both close
 * the reader, and with it the wrapped stream, when they finish, so a second read on the same
 * instance finds the stream closed.
 */
package com.huawei.bsp.roa.common;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

public class RequestInputStream {
    private static final OssLog LOGGER = OssLogFactory.getLogger(RequestInputStream.class);

    private InputStream inputStream = null;

    /**
     * Zero or negative means no cap. The value stays zero when the property is absent, and only an
     * unparsable value falls back to 2097152.
     */
    private static int maxBodySize = 0;
    static {
        String maxBodyStr = SystemUtil.getProperty("REQUEST_MAXBODYSIZE");

        if (maxBodyStr != null) {
            try {
                maxBodySize = Integer.parseInt(maxBodyStr);
            } catch (NumberFormatException e) {
                LOGGER.error("maxbodysize property {} is not a number,set it to default size 2M", maxBodyStr);
                maxBodySize = 2097152;
            }

        }

    }

    public RequestInputStream(InputStream inputStream) {
        this.inputStream = inputStream;

    }



    public InputStream getInputStream() {
        return inputStream;
    }


    protected int getMaxBodySize() {
        return maxBodySize;
    }


    /**
     * The running total counts decoded characters rather than bytes. Example: with a cap of 200,
     * the first 128-char chunk gives sum 128 and the second gives 256, which throws before that
     * chunk is appended. A null stream yields an empty string.
     */
    public String getBodyStrForRequest() throws ServiceException {
        StringBuilder strBuilder = new StringBuilder();
        BufferedReader bufReader = null;
        try {
            if (inputStream != null) {
                bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                char[] charBuf = new char[128];
                int bytesRead = -1;

                int sum = 0;
                while ((bytesRead = bufReader.read(charBuf)) > 0) {
                    if (maxBodySize > 0) {
                        sum += bytesRead;
                        checkBodySize(sum);
                    }

                    strBuilder.append(charBuf, 0, bytesRead);
                }

            } else {
                strBuilder.append("");
            }

        } catch (IOException ioException) {
            LOGGER.error("read inputStream buffer catch exception!");
            throw new ServiceException("read inputStream buffer catch exception!");
        } finally {
            // Close failures are only logged, so they do not replace the body or an exception
            // already thrown.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException ioException) {
                    LOGGER.error("close buffer catch exception!");
                }
            }
        }

        return strBuilder.toString();

    }


    /**
     * Only a total above the cap fails, so a total exactly equal to maxBodySize is accepted.
     */
    private void checkBodySize(int sum) throws ServiceException {
        if (sum > maxBodySize) {
            LOGGER.error("parse the body, readBodySize: {} is larger than maxBodySize: {},the request will fail.",
                    sum, maxBodySize);
            throw new ServiceException("the body size is too large");

        }
    }

    /**
     * Uses the same read loop as getBodyStrForRequest, with no cap. Read failures are rethrown as
     * UncheckedIOException, so callers need not declare a checked exception.
     */
    public String getBodyStr() {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            if (inputStream != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                char[] charBuffer = new char[128];
                int bytesRead = -1;
                while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                    stringBuilder.append(charBuffer, 0, bytesRead);
                }
            } else {
                stringBuilder.append("");
            }
        } catch (IOException ex) {
            LOGGER.error("read inputStream buffer catch exception:", ex);
            throw new UncheckedIOException(ex);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    LOGGER.error("close buffer catch exception:", ex);
                }
            }
        }

        return stringBuilder.toString();
    }
}

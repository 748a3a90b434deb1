package com.duowan.mobile.httpservice;

import java.util.List;

/**
 * The requests that YyHttpService runs and the results their tasks report. perform() queues a
 * request; its result goes to the YyHttpServiceNotifier listeners as the request's message.
 */
public class YyHttpRequestWrapper {
    public enum YyHttpRequestPriority {
        Default
    }

    public static abstract class ScheduleRequestBase {
        public final String mUrl;
        public final YyHttpRequestPriority mPriority;
        public final int mMsg;
        public Object mContextObject;

        protected ScheduleRequestBase(String url, YyHttpRequestPriority priority, int msg) {
            mUrl = url;
            mPriority = priority;
            mMsg = msg;
        }

        protected abstract YyHttpTaskBase createTask();

        public void perform() {
            YyHttpService.getInstance().schedule(this);
        }
    }

    public static class ScheduleDownloadRequest extends ScheduleRequestBase {
        public String mDownloadPath;
        /** resume from what an earlier try left in the temp file */
        public boolean mContinue;
        public List<String> mProxyList;

        public ScheduleDownloadRequest(String url, String path, YyHttpRequestPriority priority, int msg) {
            super(url, priority, msg);
            mDownloadPath = path;
        }

        @Override
        protected YyHttpTaskBase createTask() {
            return new YyHttpTaskDownload();
        }
    }

    public static class DownloadResult extends HttpResultBase {
        public String mDownloadPath;
    }

    /** a GET whose body comes back as text (YyHttpTaskQuery) */
    public static class ScheduleQueryRequest extends ScheduleRequestBase {
        public ScheduleQueryRequest(String url, YyHttpRequestPriority priority, int msg) {
            super(url, priority, msg);
        }

        @Override
        protected YyHttpTaskBase createTask() {
            return new YyHttpTaskQuery();
        }
    }

    public static class QueryResult extends HttpResultBase {
        public String content;
    }

    public static class FormSubmitRequest extends ScheduleRequestBase {
        public List<FormEntry> mEntry;
        public List<String> mProxyList;

        public FormSubmitRequest(String url, List<FormEntry> entry, List<String> proxyList,
                YyHttpRequestPriority priority, int msg) {
            super(url, priority, msg);
            mEntry = entry;
            mProxyList = proxyList;
        }

        @Override
        protected YyHttpTaskBase createTask() {
            return new YyHttpTaskSubmitForm();
        }
    }

    public static class FormSubmitResult extends HttpResultBase {
        public String content;
    }

    /** one part of a form; value is the text, or the file path for the file types */
    public static class FormEntry {
        public enum Type {
            String, File, ZipData, ZipFile, FileBlock, FileData
        }

        public Type type;
        public String name;
        public String value;
        /** a FileBlock's place in its file */
        public long startPos;
        public long size;
        public int index;

        public FormEntry(Type type, String name, String value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }
    }
}

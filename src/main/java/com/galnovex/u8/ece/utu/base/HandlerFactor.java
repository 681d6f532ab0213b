/*
 * Routes incoming messages to per-type processors. At construction it scans the app's own dex file
 * for classes in the MessageProcess package. Each one that is a MsgProcessBase is instantiated,
 * given the client and application, and registered under every type it reports. handleInformation
 * and handleQuery wrap the raw bytes in a MsgArgus and pass it to processMessage, which runs that
 * type's processor and then broadcasts the argument locally. handleQuery also serializes the
 * resulting ReturnInfo as its reply. Each type maps to at most one processor.
 */
package com.galnovex.u8.ece.utu.base;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.MessageProcess.SourceTypeEnum;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * 接收消息工厂
 */
public class HandlerFactor implements ICustomizeHandler {

    private Map<Integer, com.galnovex.u8.ece.utu.base.MsgProcessBase> _chartListenerListMap = new HashMap<Integer, com.galnovex.u8.ece.utu.base.MsgProcessBase>();
    private UTUClient _client;
    LocalBroadcastManager localBroad;

    /**
     * 构造函数 初始化服务连接类
     * @param client 服务连接类
     * @param app 应用程序对象
     */
    public HandlerFactor(UTUClient client, UTUAppBase app) {
        _client = client;
        // Processors receive _client during registration, so it has to be assigned first.
        registerMessageProcess(app);
        localBroad = LocalBroadcastManager.getInstance(app);
        
    }

    /**
     * 动态注册消息处理器
     */
    private void registerMessageProcess(UTUAppBase app) {
        ClassLoader classLoader = app.getClassLoader();
        // sourceDir is the installed APK path; its dex entries list the classes packaged with the
        // app.
        String originalAPKPath = app.getApplicationInfo().sourceDir;
        try {
            DexFile df = new DexFile(originalAPKPath);
            Enumeration<String> classNames = df.entries();
            while (classNames.hasMoreElements()) {
                String className = classNames.nextElement();
                // Only classes under this prefix are candidates. Each needs an accessible
                // no-argument constructor, or the catch blocks below skip it after printing the
                // stack trace.
                if (className.startsWith("com.galnovex.u8.ece.utu.base.MessageProcess.")) {
                    try {
                        Class<?> clazz = classLoader.loadClass(className);
                        Object obj = clazz.newInstance();
                        // Classes in the package that are not MsgProcessBase are instantiated and
                        // then dropped.
                        if (obj instanceof MsgProcessBase) {
                            MsgProcessBase myObj = (MsgProcessBase) obj;
                            myObj.setUTUClient(_client);
                            myObj.setApplication(app);
                            int[] types = myObj.getProcessTypes();
                            // A processor reporting null types is set up but never registered. One
                            // reporting several types is stored once per type; for example, {3, 7}
                            // maps both 3 and 7 to the same instance.
                            if (types != null) {
                                for (int i : types) {
                                    this.addInformationListener(i, (com.galnovex.u8.ece.utu.base.MsgProcessBase) obj);
                                }
                            }
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            // If the dex file cannot be opened, the map stays empty and every later message
            // returns null.
            e.printStackTrace();
        }
    }

    /**
     * 实现回调自定义接口
     * @param sourceUserID 用户ID
     * @param informationType 消息类别
     * @param info 消息内容
     */
    @Override
    public void handleInformation(String sourceUserID, int informationType,
                                  byte[] info) {
        process(SourceTypeEnum.User, sourceUserID, informationType, info);
    }

    /**
     * 实现回调自定义接口
     * @param sourceUserID 用户ID
     * @param informationType 消息类别
     * @param info 消息内容
     */
    @Override
    public byte[] handleQuery(String sourceUserID, int informationType,
                              byte[] info) {
        // The reply is null when no processor is registered for the type, processing throws, or
        // the processor set no ReturnInfo.
        MsgArgus rtnArgus = process(SourceTypeEnum.UserQuery, sourceUserID,
                informationType, info);
        if (rtnArgus != null && rtnArgus.ReturnInfo != null) {
            byte[] rtnObj = rtnArgus.ReturnInfo
                    .serialize();
            return rtnObj;
        }
        return null;
    }

    /**
     * 向消息处理器容器里添加消息处理器
     * @param type 消息类别
     * @param listener 消息处理器
     */
    public void addInformationListener(int type,
                                       com.galnovex.u8.ece.utu.base.MsgProcessBase listener) {
        // Any processor already registered for this type is replaced.
        com.galnovex.u8.ece.utu.base.MsgProcessBase listenerList = _chartListenerListMap.get(type);

        listenerList = listener;
        _chartListenerListMap.put(type, listenerList);
    }

    /**
     * 删除消息处理器
     * @param type 消息类别
     * @param listener 消息处理器
     */
    public void removeInformationListener(int type, MsgProcessBase listener) {
        // Removes whatever is registered for the type, whichever listener is passed.
        _chartListenerListMap.remove(type);
    }

    /**
     * 定义消息处理
     * @param sourceType 来源类型
     * @param sourceUserID 来源用户ID
     * @param informationType 消息类别
     * @param info 消息体
     * @return 处理后的消息参数，未处理或出错时为null
     */
    private MsgArgus process(SourceTypeEnum sourceType, String sourceUserID,
                             int informationType, byte[] info) {
        // Unregistered types return null without building a MsgArgus.
        if (this._chartListenerListMap.containsKey(informationType)) {

            MsgArgus arg = new MsgArgus();
            arg.Info = info;
            arg.MessageType = informationType;
            arg.OriginalSourceID = sourceUserID;
            arg.SourceType = sourceType;
            try {
                return processMessage(informationType, arg);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * 执行消息处理
     * @param informationType 消息类别
     * @param arg 消息内容
     * @return 处理后的消息参数，未注册该类别或出错时为null
     */
    public MsgArgus processMessage(int informationType, MsgArgus arg) {
        try {
            if (this._chartListenerListMap.containsKey(informationType)) {
                // A null entry means nothing is processed or broadcast, but arg is still returned
                // because the type key exists.
                com.galnovex.u8.ece.utu.base.MsgProcessBase process = this._chartListenerListMap.get(informationType);
                if (process != null) {
                    // Process runs on the calling thread before the broadcast, so receivers get
                    // arg with any changes the processor made.
                    process.Process(arg);
                    
                    Intent broadcastIntent = new Intent("com.galnovex.u8.ece.utu.common.messageprocess");
                    broadcastIntent.setAction("com.galnovex.u8.ece.utu.common.messageprocess");
                    broadcastIntent.putExtra("com.galnovex.u8.ece.utu.common.messageprocess.key", arg);
                    if (this.localBroad!=null)
                    	this.localBroad.sendBroadcast(broadcastIntent);
                }
                return arg;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }

    }

}

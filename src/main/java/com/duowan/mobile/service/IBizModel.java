/*
 * Abstract base for business models that parse and handle protocols and post events. Subclasses
 * implement start and stop, and may override parsing, handling, the login and logout hooks and
 * their list of required models. The write helpers send through the shared ConnectManager from
 * YService.
 */
package com.duowan.mobile.service;

import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.IProtoParser;

import java.util.List;

/**
 * 业务抽象模型
 * 不同的业务模型与所依赖的模型仅通过IProto和通知系统关联, 与协议解析耦合,与LBSService解耦
 * 
 * 
 */
public abstract class IBizModel implements IProtoHandler, IProtoParser {

	/**
	 * 启动
	 */
	abstract public void start();

	/**
	 * 停止
	 */
	abstract public void stop();

	/**
	 * 当前需要依赖的模型, 子类重载实现
	 * @return 模型的Class队列
	 */
	public List<Class<?>> basedModels() {
		// Returns null unless a subclass overrides it.
		return null;
	}
	
	@Override
	public IProto parseProto(byte[] data) {
		// Returns null by default, so a model that does not override this parses nothing.
		return null;
	}

	@Override
	public void onProto(IProto proto) {
		
	}

	/**
	 * 发送通知事件
	 * @param event 通知事件
	 * @param params 与事件有关的参数
	 */
	public void notifyEvent(int event, Object... params) {
		// Events are posted with this model instance as their source.
		EventNotifyCenter.notifyEvent(this, event, params);
	}
	
	public boolean writeProto(byte[] data) {
		return YService.getConnectManager().writeProto(data);
	}
	
	public boolean writeProto(byte[] data, String ctxKey) {
		return YService.getConnectManager().writeProto(data, ctxKey);
	}
	
	public boolean writeTransProto(int transType, byte[] data) {
		// Delegates to the two-argument overload, which sends 0 as the target uid.
		return YService.getConnectManager().writeTransProto(transType, data);
	}

	public boolean writeTransProto(int transType, byte[] data, int toUid) {
		return YService.getConnectManager().writeTransProto(transType, data, toUid);
	}

	/**
	 * 登录, 子类可选实现
	 */
	public void onLogin() {
	}

	/**
	 * 登出, 子类可选实现
	 */
	public  void onLogout() {
	}
	
}

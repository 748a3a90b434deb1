package com.duowan.mobile.service;

import com.duowan.mobile.utils.YLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The business models, one instance per class, in the order they are started: the models a
 * model is based on come before it.
 */
public class BizModelManager {
	private final List<IBizModel> mModels = new CopyOnWriteArrayList<IBizModel>();

	public synchronized Object getBizModel(Class<?> clz) {
		for (IBizModel m : mModels) {
			if (m.getClass() == clz) {
				return m;
			}
		}
		return null;
	}

	/** creates the model, after those it is based on; false when it cannot be created */
	public synchronized boolean addBizModel(Class<?> clz) {
		if (getBizModel(clz) != null) {
			return true;
		}
		try {
			IBizModel model = (IBizModel) clz.newInstance();
			List<Class<?>> based = model.basedModels();
			if (based != null) {
				for (Class<?> c : based) {
					if (!addBizModel(c)) {
						return false;
					}
				}
			}
			mModels.add(model);
			return true;
		} catch (Exception e) {
			YLog.error(this, "cannot create model %s, %s", clz, e);
			return false;
		}
	}

	public synchronized void clear() {
		mModels.clear();
	}

	public List<IBizModel> getModelList() {
		return mModels;
	}
}

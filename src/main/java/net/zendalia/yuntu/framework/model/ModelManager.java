/*
 * Creates and caches one instance per model kind, keyed by a string name. init registers a
 * ModelFetcher for each name. getModel looks up the fetcher, which returns the cached Model or
 * calls createModel once and stores the result. The cache is shared by all fetchers and locked
 * across lookup and creation, so concurrent requests for one name get the same instance.
 */
package net.zendalia.yuntu.framework.model;

import java.util.HashMap;

import net.zendalia.yuntu.HuahuaImageCacheModel;
import net.zendalia.yuntu.baby.BabyModel;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.faces.FacesModel;
import net.zendalia.yuntu.feedback.FeedbackModel;
import net.zendalia.yuntu.framework.util.Util;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.travel.TravelModel;

public final class ModelManager {

	private static ModelManager sInstance;

	/**
	 * Each call builds a new manager with an empty cache and replaces sInstance; models created by
	 * an earlier manager are not reused.
	 */
	public static ModelManager ready() {
		sInstance = new ModelManager();
		return sInstance;
	}

	/**
	 * Name to created model, filled on the first getModel for each name.
	 */
	private final HashMap<String, Model> mModelCache = new HashMap<String, Model>();

	/**
	 * Name to factory, filled by init in the constructor.
	 */
	private final HashMap<String, ModelFetcher> mModelMap = new HashMap<String, ModelManager.ModelFetcher>();

	/**
	 * Every name must differ, because registModel throws on a repeat and that would make the
	 * constructor fail. MODEL_BABY and MODEL_TRAVEL share a prefix with MODEL_SYNC but are
	 * separate keys.
	 */
	public static final String MODEL_LOGIN = "model_login"; //登录
	public static final String MODEL_SYNC = "sync_model"; //同步
	public static final String MODEL_IMAGE_CACHE = "model_image_cache"; //缓存
	public static final String MODEL_DATA_MANAGER = "model_data_manager"; //用户数据
	public static final String MODEL_FACES = "model_faces"; //人脸识别
	public static final String MODEL_BABY = "sync_baby"; //babypic
	public static final String MODEL_TRAVEL = "sync_travel"; //travelpic
	public static final String MODEL_FEEDBACK = "model_feedback";

	private ModelManager() {
		init();
	}

	private void init() {
		registModel(MODEL_LOGIN, new ModelFetcher() {

			@Override
			public Model createModel(ModelManager mgr) {
				return new LoginModel();
			}
		});
		registModel(MODEL_SYNC, new ModelFetcher() {

			@Override
			public Model createModel(ModelManager mgr) {
				return new SyncModel();
			}
		});

		registModel(MODEL_IMAGE_CACHE, new ModelFetcher() {

			@Override
			public Model createModel(ModelManager mgr) {
				return new HuahuaImageCacheModel();
			}
		});

		registModel(MODEL_DATA_MANAGER, new ModelFetcher() {

			@Override
			public Model createModel(ModelManager mgr) {
				return new DataManageModel();
			}
		});

		registModel(MODEL_FACES, new ModelFetcher() {

			@Override
			public Model createModel(ModelManager mgr) {
				return new FacesModel();
			}
		});
		registModel(MODEL_BABY, new ModelFetcher() {

			@Override
			public Model createModel(ModelManager mgr) {
				return new BabyModel();
			}
		});

		registModel(MODEL_TRAVEL, new ModelFetcher() {

			@Override
			public Model createModel(ModelManager mgr) {
				return new TravelModel();
			}
		});
		registModel(MODEL_FEEDBACK, new ModelFetcher() {

			@Override
			public Model createModel(ModelManager mgr) {
				return new FeedbackModel();
			}
		});
	}

	public Model getModel(String modeName) {
		Util.checkNotNull(modeName);

		ModelFetcher fetcher = mModelMap.get(modeName);
		// A name never registered gives a null fetcher here, which this check catches.
		Util.checkNotNull(fetcher);
		return fetcher.getModel(this);
	}

	private void registModel(String modelName, ModelFetcher fetcher) {
		if (mModelMap.get(modelName) != null) {
			throw new IllegalArgumentException("model " + modelName
					+ " has been regist!");
		}

		// The fetcher keeps its name as the cache key, so one fetcher must not be registered under
		// two names; the second name would overwrite it.
		fetcher.mModeName = modelName;
		mModelMap.put(modelName, fetcher);
	}

	/**
	 * Removes only the factory; a model already created stays in mModelCache.
	 */
	private void unRegistModel(String modelName) {
		if (mModelMap.get(modelName) == null) {
			throw new IllegalArgumentException("model " + modelName
					+ " has not been regist!");
		}
		mModelMap.remove(modelName);
	}

	private static class ModelFetcher {
		String mModeName;

		public Model getModel(ModelManager mgr) {
			HashMap<String, Model> cache = mgr.mModelCache;
			// The lock is held through createModel, so a slow model constructor delays getModel
			// for every name. A constructor that calls getModel on the same thread re-enters the
			// lock without blocking.
			synchronized (cache) {
				Model model = cache.get(mModeName);
				if (model == null) {
					model = createModel(mgr);

					cache.put(mModeName, model);
				}
				return model;
			}
		}

		/**
		 * Each fetcher registered in init overrides this; the base version throws.
		 */
		public Model createModel(ModelManager mgr) {
			throw new RuntimeException("Not implemented");
		}
	}
}

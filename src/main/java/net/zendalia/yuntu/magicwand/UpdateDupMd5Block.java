/*
 * Recomputes the duplicate MD5 for each group of photos sharing an EXIF eigenvalue, then notifies
 * the MagicWandModel. A static flag guarded by a static lock lets only one pass run at a time
 * across all instances; a call made while a pass runs returns at once, and finish clears the flag.
 */
package net.zendalia.yuntu.magicwand;

import android.text.TextUtils;

import java.util.List;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;

public class UpdateDupMd5Block extends VLBlock {
    private static Object mLockObject = new Object();
    private static volatile boolean mRunning = false;
    private MagicWandModel mMagicWandModel;

    public UpdateDupMd5Block(MagicWandModel model) {
        mMagicWandModel = model;
    }

    @Override
    protected void process(boolean abort) {
        // Checking and setting happen under one lock, so two threads cannot both start a pass.
        synchronized (mLockObject) {
            if(mRunning) {
                return;
            }
            mRunning = true;
        }

        if(abort) {
            finish();
        } else {
            DataManageModel dmM = (DataManageModel) HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager");
            List<Long> dupExifEigens = dmM.queryDupExifEigen();
            if(dupExifEigens == null) {
                finish();
            } else {
                VLDebug.logI("UpdateDupMd5Block : tester : dupExifEigens.size " + dupExifEigens.size());
                for(Long exifeigen : dupExifEigens) {
                    // Each eigenvalue's original-photo MD5 is passed to updateDupMd5 for that
                    // eigenvalue.
                    String oMd5 = dmM.queryOriginalPhotoMd5WithinDupExifEigen(exifeigen);
                    VLDebug.Assert(!TextUtils.isEmpty(oMd5));
                    dmM.updateDupMd5(oMd5, exifeigen);
                }

                mMagicWandModel.notifyUpdateDupPhoto();
                finish();
            }
        }
    }

    /**
     * Runs the pass on the calling thread.
     */
    public void execUpdate() {
        process(false);
    }

    private void finish() {
        synchronized (mLockObject) {
            mRunning = false;
        }
    }
}

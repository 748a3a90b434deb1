/*
 * Upload result holder: a success flag that starts false, plus an empty mutable HashSet for the
 * md5s that were not uploaded.
 */
package net.zendalia.yuntu.data;

import java.util.HashSet;
import java.util.Set;

public class PhotoModel {
	
    public static class UploadPhotoResult {
        public boolean mSucess;
        public Set<String> mNotUploadPhotoMd5s;
        
        public UploadPhotoResult() { 
            mSucess = false;
            mNotUploadPhotoMd5s = new HashSet<String>();
        }
    }
    
}

/*
 * Gets a local plaintext copy of a remote image and reports its path, or an empty string on
 * failure. loadEncryptedImage tries the decrypted file, then a fetched encrypted file, then a
 * download. A positive secretName sends the encrypted file through decryptImage, which on failure
 * restarts the load with retryCount plus one.
 */
package diary

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.filter.ImageDecrypt
import com.bridarex.baselib.util.LogUtils2
import com.bridarex.baselib.util.oss.OssUtils

class EncryptedImageLoader {
    /**
     * 加密图片
     */
    //解密文件
    @Synchronized
    fun decryptImage(cacheDir: String, imageUrl: String, encryptName: String, saveFile: String, secretName: String, deviceId: String, retryCount: Int, onComplete: (String) -> Unit){
        // @Synchronized locks on the loader, so decrypts through one instance run one at a time; a
        // result of 0 counts as success.
        val result: Int = ImageDecrypt.decryptFile(
            encryptName, saveFile, secretName.toInt(),
            deviceId.toByteArray(Charsets.UTF_8)
        )
        if (result == 0) {
            LogUtils2.debugTagged("Image_Decrypt", "图片解密成功 = $saveFile")
            FileUtils.delete(encryptName)
            onComplete(saveFile)
        } else {
            LogUtils2.debugTagged("Image_Decrypt", "图片解密失败 = $result")
            FileUtils.delete(encryptName)
            FileUtils.delete(saveFile)
            // Starting from 0, failures at counts 0 to 4 retry and the one at 5 reports an empty
            // path, so decryption runs at most six times.
            if (retryCount >= 5) {
                onComplete("")
                return
            }
            loadEncryptedImage(
                cacheDir,
                imageUrl,
                secretName,
                deviceId,
                 retryCount + 1,
                onComplete
            )
        }
    }

    fun loadEncryptedImage(cachePath: String, imageUrl: String, secretName: String,  deviceId: String, retryCount: Int, onComplete: (String) -> Unit) {
        FileUtils.createOrExistsDir(cachePath)

        val saveFileName = imageUrl.substringAfterLast("/")
        // p.jpg becomes p_encrypt.jpg and a name without ".jpg" gets "_encrypt" appended, so both
        // copies sit side by side in cachePath.
        val encryptName =
            if (saveFileName.contains(".jpg")) saveFileName.replace(".jpg","_encrypt.jpg") else saveFileName + "_encrypt"

        val saveFile = "$cachePath/$saveFileName"
        val encryptFile =  "$cachePath/$encryptName"

        if (FileUtils.isFileExists(saveFile)) {
            onComplete(saveFile)
        }else{
            if (FileUtils.isFileExists(encryptFile)) {
                // secretName must be empty or integer text, or toInt throws; zero or negative
                // passes the encrypted path on undecrypted.
                if (secretName.isNotEmpty() && secretName.toInt() > 0) {
                    decryptImage(cachePath,imageUrl,encryptFile,saveFile,secretName,deviceId,retryCount,onComplete)
                } else {
                    onComplete(encryptFile)
                }
            } else {
                OssUtils.downFromOSS(imageUrl, encryptFile) {
                    // A null or empty download result ends the load with an empty path.
                    if (it.isNullOrEmpty()) {
                        onComplete("")
                        return@downFromOSS
                    }
                    if (secretName.isNotEmpty() && secretName.toInt() > 0) {
                        decryptImage(cachePath,imageUrl,encryptFile,saveFile,secretName,deviceId,retryCount,onComplete)
                    } else {
                        onComplete(encryptFile)
                    }
                }
            }
        }
    }

}

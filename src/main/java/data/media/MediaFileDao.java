package data.media;

import com.bridarex.baselib.database.entity.MediaFileEntity;

import java.util.List;

/**
 * DAO of the media_file_table table; MediaFileDaoImpl is its Room implementation.
 */
public interface MediaFileDao {
    long insert(MediaFileEntity mediaFile);

    void insertAll(List<MediaFileEntity> mediaFiles);

    int update(MediaFileEntity mediaFile);

    int delete(MediaFileEntity mediaFile);

    int deleteAll(List<MediaFileEntity> mediaFiles);

    List<MediaFileEntity> queryAll();

    MediaFileEntity queryByUrl(String imgUrl);

    MediaFileEntity queryByFileName(String fileName);

    /** Newest first. */
    List<MediaFileEntity> queryPage(int limit, int offset);

    /** Newest first, of one device. */
    List<MediaFileEntity> queryPageByDevice(String deviceId, int limit, int offset);
}

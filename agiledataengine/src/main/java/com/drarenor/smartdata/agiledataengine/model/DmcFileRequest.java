/*
 * Describes an upload whose content comes either from a local File or from an InputStream, with
 * FileInfo holding the display name, description and tenant id. Lombok generates the accessors and
 * both constructors. Each of the two factories fills exactly one content source and leaves the
 * other null.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DmcFileRequest implements Serializable {

    private static final long serialVersionUID = -3815416640147573099L;

    private File file;

    private InputStream inputStream;

    private FileInfo fileInfo;

    /**
     * Only wraps the path in a File and does not check that it exists. The question becomes the
     * display name, and the description is the question with a fixed suffix appended.
     */
    public static DmcFileRequest build(String fileName, String question, String tenantId) {
        DmcFileRequest dmcFileRequest = new DmcFileRequest();
        dmcFileRequest.setFile(new File(fileName));
        FileInfo fileInfo = new FileInfo();
        fileInfo.setDisplayName(question);
        fileInfo.setDescription(question + "的明细数据");
        fileInfo.setTenantId(tenantId);
        dmcFileRequest.setFileInfo(fileInfo);

        return dmcFileRequest;
    }

    /**
     * Serializes the snapshot to JSON and exposes its UTF-8 bytes as an in-memory stream, so no
     * file is written; the description carries the snapshot id.
     */
    public static DmcFileRequest buildDataSet(Snapshot snapshot, String tenantId) throws IOException {
        String snapshotJson = JsonUtil.getJsonString(snapshot);
        InputStream inputStream = new ByteArrayInputStream(snapshotJson.getBytes(StandardCharsets.UTF_8));
        DmcFileRequest dmcFileRequest = new DmcFileRequest();
        dmcFileRequest.setInputStream(inputStream);
        FileInfo fileInfo = new FileInfo();
        fileInfo.setDisplayName("敏捷问数");
        fileInfo.setDescription("快照原始数据_" + snapshot.getSnapshotId());
        fileInfo.setTenantId(tenantId);
        dmcFileRequest.setFileInfo(fileInfo);
        return dmcFileRequest;
    }
}

/*
 * Builds a zipped export of one entity's rows for a list of orgs and hands it to the form view as
 * a download. It also holds the CSV helpers the export uses. For each org, the ids matching the
 * caller's filter are queried first. A pooled task then turns those ids into content, which is
 * written after a head line into that org's GBK file. The org folders live under one random temp
 * folder and the zip under a second one, and both are removed when the export ends, whether or not
 * it fails.
 */
package kd.taxc.tcvvt.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.enums.KjGroupCsvEnum;
import kd.taxc.tcvvt.common.task.CsvExportTask;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 会计集团数据 CSV 导出工具
 */
public class ExportUtil {

    /**
     * Every CSV written here, head and rows alike, is encoded in GBK.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Writes one GBK CSV file per org (in a folder named by orgMap's name for that org, holding only
     * that org's rows), zips the folders and hands the zip to the view as a download. Orgs without a
     * name in orgMap are skipped.
     */
    public static void downloadKjGroupCsvFile(String entityName, QFilter filter, IFormView view, String orderBys,
                                              Map<String, String> orgMap, List<Long> orgIds) {
        KjGroupCsvEnum kjGroupCsvEnum = KjGroupCsvEnum.getEnumByEntityName(entityName);
        File tempDirectory = FileUtils.getTempDirectory();
        // The zip goes into a separate folder so that zipping orgDirectory never takes in the zip
        // being written.
        File orgDirectory = new File(tempDirectory, UUID.randomUUID());
        File zipDirectory = new File(tempDirectory, UUID.randomUUID());
        try {
            for (Long orgId : orgIds) {
                // orgMap is keyed by the id's decimal text, so org 100L looks up "100".
                String orgName = orgMap.get(String.valueOf(orgId));
                if (StringUtil.isEmpty(orgName)) {
                    continue;
                }
                List<Object> pkIds = new ArrayList<>();
                QFilter orgFilter = new QFilter("org", "=", orgId);
                // Only ids are queried here, under both the caller's filter and the org and sorted
                // by orderBys. The task then gets those ids and the same order to fetch the
                // content.
                for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter, orgFilter}, orderBys)) {
                    pkIds.add(row.get("id"));
                }
                File csv = new File(new File(orgDirectory, orgName), kjGroupCsvEnum.getFileName() + ".csv");
                // Creates orgDirectory and the org's folder before the file is opened.
                FileUtils.forceMkdirParent(csv);
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csv), GBK))) {
                    StringBuilder head = new StringBuilder();
                    writeNext(getHead(kjGroupCsvEnum), true, head);
                    writer.write(head.toString());
                    // An org with no matching rows still gets a file that holds only the head
                    // line.
                    if (!pkIds.isEmpty()) {
                        List<Future<Object>> futures = ThreadPoolsService.getInstance()
                                .submitReturnFuture(new CsvExportTask(entityName, kjGroupCsvEnum, orderBys, pkIds));
                        // get blocks until each task ends, and a failed task raises
                        // ExecutionException, which is caught below like any other error. Content
                        // is written in the order of the futures, each element as its text.
                        for (Future<Object> future : futures) {
                            for (Object content : (List<?>) future.get()) {
                                writer.write(String.valueOf(content));
                            }
                        }
                    }
                }
            }
            File zip = new File(zipDirectory, kjGroupCsvEnum.getFileName() + ".zip");
            FileUtils.forceMkdir(zipDirectory);
            // If no org had a name, orgDirectory was never created and the zip gets no entries.
            zipFolder(orgDirectory.getPath(), zip.getPath());
            try (InputStream in = new FileInputStream(zip)) {
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zip.getName(), in, 5000);
                view.download(url);
            }
        } catch (Exception e) {
            // Any failure, whether I/O, query or task, reaches the caller as this one business
            // exception with the cause attached.
            throw new KDBizException(e, new ErrorCode("exportCsv",
                    ResManager.loadKDString("导出文件异常", "ExportUtil_0", "taxc-tcvvt", new Object[0])));
        } finally {
            // deleteQuietly removes both trees and ignores a folder that was never created.
            FileUtils.deleteQuietly(orgDirectory);
            FileUtils.deleteQuietly(zipDirectory);
        }
    }

    /**
     * The column names of an export: the alias of each selected field, upper-cased.
     */
    static String[] getHead(KjGroupCsvEnum kjGroupCsvEnum) {
        String[] fields = kjGroupCsvEnum.getFields().split(",");
        String[] head = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // The alias is the field's last whitespace-separated word. For example, "t.number
            // orgnumber" gives ORGNUMBER, and a field without an alias such as "id" gives ID.
            String[] words = fields[i].trim().split("\\s+");
            head[i] = words[words.length - 1].toUpperCase();
        }
        return head;
    }

    /**
     * Appends one CSV line to content: values separated by commas, quoted when applyQuotesToAll
     * (a quote inside a value is doubled), a null as an empty value, and a line break at the end.
     */
    public static void writeNext(String[] nextLine, boolean applyQuotesToAll, StringBuilder content) {
        for (int i = 0; i < nextLine.length; i++) {
            if (i > 0) {
                content.append(',');
            }
            String value = nextLine[i] == null ? "" : nextLine[i];
            // Values holding a comma, quote or line feed are quoted even when applyQuotesToAll is
            // false. For example, ["a", "b,c", null] gives a,"b,c", followed by a line break.
            boolean quote = applyQuotesToAll || value.contains(",") || value.contains("\"") || value.contains("\n");
            if (quote) {
                content.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                content.append(value);
            }
        }
        content.append('\n');
    }

    /**
     * Zips every file under folderPath into zipFilePath, with paths relative to the folder.
     */
    public static void zipFolder(String folderPath, String zipFilePath) throws IOException {
        File folder = new File(folderPath);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            // The output stream is already open at this point, so a missing folder leaves an
            // archive without entries.
            if (!folder.isDirectory()) {
                return;
            }
            for (File file : FileUtils.listFiles(folder, null, true)) {
                // Entry names are relative paths with / separators, such as OrgA/name.csv, so the
                // zip keeps one folder per org.
                String name = folder.toURI().relativize(file.toURI()).getPath();
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }
}

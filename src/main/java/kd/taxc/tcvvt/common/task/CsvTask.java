/*
 * Runs as a scheduled task that exports vouchers to one CSV file per organization, zips the files
 * and returns a download url. execute decodes the filters and organization data from params and
 * calls handler. handler turns the QFilters into parameterized SQL through toSql and streams each
 * organization's rows from the taxc database into a GBK CSV under a temp folder with a random
 * name. It then zips that folder into a second temp folder, uploads the zip through
 * ExportUtilNew.downloadCsv and deletes both folders. Progress goes out through feedbackProgress
 * as a value that only rises and stays within 0 to 100.
 */
package kd.taxc.tcvvt.common.task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.enums.KjGroupCsvEnum;
import kd.taxc.tcvvt.common.util.ExportUtil;
import kd.taxc.tcvvt.common.util.ExportUtilNew;
import kd.taxc.tcvvt.common.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;

public class CsvTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(CsvTask.class);
    //进度条百分比
    private int progress = 0;

    public int getProgress() {
        return progress;
    }

    /**
     * Keeps the larger of the current and requested values, then clamps the result to 0..100, so
     * setProgress(40) after 60 leaves 60 and setProgress(120) gives 100.
     */
    public void setProgress(int progress) {
        if (this.progress < progress) {
            this.progress = progress;
        }
        if (this.progress > 100) {
            this.progress = 100;
        } else if (this.progress < 0) {
            this.progress = 0;
        }
    }

    /**
     * Returns the value actually stored, which may be higher than the argument, and that is what
     * callers report.
     */
    public int getAndSetProgress(int progress) {
        setProgress(progress);
        return getProgress();
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "CsvTask_0", "taxc-tcvvt", new Object[0]), null);
        // The filters arrive as a Base64-serialized QFilter array and the row count as a string;
        // the count is used only to scale progress.
        String filterList = (String) params.get("filterList");
        Long dataCount = Long.valueOf((String) params.get("datacount"));
        Map<String,String> orgMap = (Map<String, String>) params.get("orgMap");
        List<Long> paramOrgIds = (List<Long>) params.get("orgIds");
        List<Long> orgIds = new ArrayList<>(16);
        // The list is declared as Long but the cast is unchecked, so each element is turned into a
        // real Long through its string form before use.
        for(int i=0;i< paramOrgIds.size();i++){
            String orgIdString = String.valueOf(paramOrgIds.get(i));
            orgIds.add(Long.parseLong(orgIdString));
        }

        //更新百分比
        feedbackProgress(getAndSetProgress(1));
        //查询所有的待导出数据
        String url = handler("tcvvt_voucher",(QFilter[]) SerializationUtils.deSerializeFromBase64(filterList),dataCount,orgMap,orgIds);
        //更新百分比
        feedbackProgress(getAndSetProgress(99));
        //反馈给前端
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", "true");
        result.put("url", url);
        // The url goes back to the caller as custom data, after progress was last reported at 99.
        this.feedbackCustomdata(result);
    }

    /**
     * Returns the download url of the zipped CSVs. The CSV template always comes from the
     * tcvvt_voucher enum entry, while entityName drives the metadata lookup and the header.
     * Failures while writing or uploading are thrown as KDBizException.
     */
    public String handler(String entityName, QFilter[] filters,Long dataCount ,Map<String,String> orgMap, List<Long> orgIds) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        KjGroupCsvEnum kjGroupCsvEnum = KjGroupCsvEnum.getEnumByEntityName("tcvvt_voucher");

        //获取系统默认的临时文件目录
        File firstDirectory = FileUtils.getTempDirectory();
        //获取临时文件路径
        String firstDirectoryPath = firstDirectory.getPath();

        // One directory with a random name holds a subfolder per organization with its CSV, and
        // the other receives the zip, so the zip is never written into the folder being zipped.
        File orgDirectory = new File(firstDirectoryPath + File.separator + UUID.randomUUID());
        //压缩文件路径
        File zipDirectory = new File(firstDirectoryPath + File.separator + UUID.randomUUID());
        // A failed mkdirs is only logged; a later write into that folder would then fail and end
        // the task.
        boolean orgMkdirs = orgDirectory.mkdirs();
        boolean zipMkdirs = zipDirectory.mkdirs();

        if (orgMkdirs) {
            log.info("创建组织文件夹成功: " + orgDirectory);
        } else {
            log.info("创建组织文件夹失败: " + orgDirectory);
        }

        if (zipMkdirs) {
            log.info("创建压缩包文件夹成功: " + zipDirectory);
        } else {
            log.info("创建压缩包文件夹失败: " + zipDirectory);
        }

        // Maps each property name to its column qualified with the alias a, for example a property
        // with alias fxxx becomes "a.fxxx"; toSql uses this map to rewrite filter properties into
        // columns.
        Map<String, String> fieldMap = new HashMap<>();
        mainEntityType.getProperties().stream().forEach(dynamicProperty -> {
            fieldMap.put(dynamicProperty.getName(), "a." + dynamicProperty.getAlias());
        });
        // Progress set inside this loop never moves the stored value down, so once the first
        // organization reaches 95 the later organizations leave the reported value at 95.
        for(Long orgId : orgIds){
            //查询条件
            StringBuilder where = new StringBuilder(" where 1= 1 ");
            where.append(" and a.forgid = ").append(orgId);
            // Holds the ? values in the order toSql appends placeholders, so the array lines up
            // with the SQL text; the organization id is inserted as a number literal, not as a
            // parameter.
            List<Object> sqlParams = new ArrayList<>();
            if (ObjectUtils.isNotEmpty(filters)) {
                // Each top-level filter is joined with AND, in array order.
                Stream.iterate(0, i -> i + 1).limit(filters.length).forEach(num -> {
                    where.append(" and ").append(toSql(mainEntityType, filters[num], fieldMap, sqlParams));
                });
            }
            String whereString = where.toString();
            //更新百分比
            feedbackProgress(getAndSetProgress(2));

            //生成中间文件
            AtomicLong index = new AtomicLong(0L);
            StringBuilder lineContent = new StringBuilder(1024);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            Map<String, String> map = ExportUtilNew.getKjqjMapping();
            try {
                //根据组织映射取得文件夹名
                if(ObjectUtils.isEmpty(orgMap.get(String.valueOf(orgId)))){
                    // Organizations with no folder name in orgMap are skipped, and no file is
                    // created for them.
                    continue;
                }
                String fileDirectory = orgDirectory + File.separator  + orgMap.get(String.valueOf(orgId));
                File file = new File(fileDirectory);
                // Each organization gets its own folder named from orgMap, holding one CSV named
                // after the enum's file name.
                File temp = new File(file.getPath() + File.separator + kjGroupCsvEnum.getFileName() + ".csv");

                boolean tempDirectory = file.mkdirs();
                if (tempDirectory) {
                    log.info("tempDirectory create success");
                } else {
                    log.info("tempDirectory create false");
                }


                //写入标题行
                String absolutePath = temp.getPath();
                log.info("absolutePath: " + absolutePath);
                // writeHead writes the header to this path first, and the stream below opens in
                // append mode so the data rows follow the header instead of overwriting it.
                ExportUtilNew.writeHead(entityName, kjGroupCsvEnum, absolutePath);
                // Rows are encoded in GBK through a 16 MiB buffer; the writer is closed, and so
                // flushed, when the query finishes or fails.
                try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp, true), "GBK"), 16777216)) {
                    // The column aliases are the names the row handler reads back. The subject
                    // code comes from the joined account table by the voucher's fkmdm id, and a
                    // voucher with no matching account gets a null km_dm.
                    DB.query(new DBRoute("taxc"), " select a.fnddm nd_dm, a.fkjqj kjqj,"
                            + "      a.fid id,"
                            + "          a.fpzz pzz,"
                            + "        a.fpzh pzh,"
                            + "        a.fflh flh,"
                            + "        a.fpzrq pz_rq,"
                            + "     a.fflzy flzy,"
                            + "      b.fnumber km_dm,"
                            + "   a.fjfje jfje,"
                            + "      a.fdfje dfje,"
                            + "      a.fwbbz wbbz,"
                            + "      a.fwbjfje wbjfje,"
                            + "  a.fwbdfje wbdfje,"
                            + "  a.fshr shr,"
                            + "        a.fzdr zdr,"
                            + "        a.fjzr jzr,"
                            + "        a.fcn cn,"
                            + "          a.ffjs fjs "
                            + "        from t_tcvvt_voucher a left join t_tcvvt_clique_account b on a.fkmdm = b.fid " + whereString, sqlParams.toArray(), new ResultSetHandler<DynamicObject>() {
                        @Override
                        public DynamicObject handle(ResultSet resultSet) throws Exception {
                            // Each row is written to the file as soon as it is read, and the
                            // handler returns null because only the file output is used.
                            while (resultSet.next()) {
                                //每一万条反馈进度
                                if (index.longValue() % 10000L == 0L) {
                                    float temp = index.floatValue() / dataCount.floatValue();
                                    int progress = 2;
                                    if (temp < 0.02) {
                                        progress  = 2;
                                    } else {
                                        progress = (int) (temp * 100 * 0.94);
                                    }

                                    feedbackProgress(getAndSetProgress(progress));
                                    // The same checkpoints check whether a stop was requested.
                                    if (isStop()) {
                                        stop();
                                    }
                                }
                                index.incrementAndGet();
                                String nd_dm = resultSet.getString("nd_dm");
                                // The accounting period is replaced by its mapped value; a code
                                // missing from the mapping leaves the cell null.
                                String kjqj = map.get(resultSet.getString("kjqj"));
                                String pzz = resultSet.getString("pzz");
                                String pzh = resultSet.getString("pzh");
                                String flh = resultSet.getString("flh");
                                Date date = resultSet.getDate("pz_rq");
                                // Voucher dates print as eight digits (year, month, day), and null
                                // dates give an empty cell.
                                String pz_rq = ObjectUtils.isEmpty(date) ? "" : df.format(date);
                                String flzy = resultSet.getString("flzy");
                                String km_dm = resultSet.getString("km_dm");
                                String jfje = resultSet.getString("jfje");
                                String dfje = resultSet.getString("dfje");
                                String wbbz = resultSet.getString("wbbz");
                                String wbjfje = resultSet.getString("wbjfje");
                                String wbdfje = resultSet.getString("wbdfje");
                                String shr = resultSet.getString("shr");
                                String zdr = resultSet.getString("zdr");
                                String jzr = resultSet.getString("jzr");
                                String cn = resultSet.getString("cn");
                                String fjs = resultSet.getString("fjs");
                                // Eighteen cells in the select-list order, with kjqj and pz_rq
                                // already converted.
                                String[] line = new String[]{nd_dm, kjqj, pzz, pzh, flh, pz_rq, flzy, km_dm, jfje, dfje, wbbz, wbjfje, wbdfje, shr, zdr, jzr, cn, fjs};
                                //写入数据
                                ExportUtilNew.writeNext(line, true, lineContent);
                                bufferedWriter.write(lineContent.toString());
                                // lineContent is reused for every row, so it is cleared after each
                                // write.
                                lineContent.setLength(0);
                            }
                            return null;
                        }
                    });

                } catch (Exception e) {
                    // Query and write failures are wrapped here and wrapped again by the outer
                    // catch, which removes both temp directories before rethrowing.
                    throw new KDBizException(e, new ErrorCode("writeCSV error:", e.toString()));
                }
            } catch (Exception e) {
                FileUtils.deleteQuietly(orgDirectory);
                FileUtils.deleteQuietly(zipDirectory);
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }
            //更新百分比
            feedbackProgress(getAndSetProgress(95));
        }

        //下载压缩文件
        String url = "";
        String folderPath = orgDirectory.getPath();
        String zipFilePath = zipDirectory.getPath() + File.separator + kjGroupCsvEnum.getFileName() + ".zip";
        try {
            // A zip failure is only logged; if no zip file was produced, opening it below throws,
            // and that error surfaces as the upload KDBizException.
            ExportUtil.zipFolder(folderPath, zipFilePath);
            log.info("Zip file created successfully.");
        } catch (IOException e) {
            log.info("Error creating zip file: " + e.getMessage());
        }

        File zipFile = new File(zipFilePath);
        // The stream is closed after the upload, and the finally block deletes both temp
        // directories whether the upload succeeded or not.
        try (InputStream inputStream = new FileInputStream(zipFile)) {
            //更新百分比
            feedbackProgress(getAndSetProgress(96));
            //文件在页面下载
            url = ExportUtilNew.downloadCsv(kjGroupCsvEnum.getFileName(), inputStream);
            //更新百分比
            feedbackProgress(getAndSetProgress(97));
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode(ResManager.loadKDString("上传文件并下载异常", "CsvTask_1", "taxc-tcvvt", new Object[0]), e.toString()));
        } finally {
            //删除临时文件夹内容
            try {
                // A deletion failure is only logged and does not change the returned url.
                FileUtils.deleteDirectory(orgDirectory);
                FileUtils.deleteDirectory(zipDirectory);
                log.info("删除目录成功：" + orgDirectory);
                log.info("删除目录成功：" + zipDirectory);
            } catch (IOException e) {
                log.info("删除目录失败：" + orgDirectory);
                log.info("删除目录失败：" + zipDirectory);

            }

        }
        //更新百分比
        feedbackProgress(getAndSetProgress(98));
        return url;
    }

    /**
     * 过滤条件转为带参数的SQL条件：属性换为列名，值作参数；引用对象的其他属性（如org.name）先查出引用的id。
     */
    private String toSql(MainEntityType mainEntityType, QFilter qFilter, Map<String, String> fieldMap, List<Object> sqlParams) {
        // Splitting with limit 2 keeps everything after the first dot together, so "org.name"
        // gives ["org", "name"] and only the first part is mapped to a column.
        String[] propertys = qFilter.getProperty().split("\\.", 2);
        // Full-text like is written as a plain SQL like.
        String cp = qFilter.getCP().replace("ftlike", "like");
        Object value = qFilter.getValue();
        // A dotted property other than x.id is resolved by querying the referenced entity for ids
        // with the original operator and value, then tested with "in". For example, org.name like
        // "A%" becomes the org column in (?,?) with the two matching ids. The first part must be a
        // BasedataProp, or the cast throws.
        if (propertys.length > 1 && !"id".equalsIgnoreCase(propertys[1])) {
            String baseEntityId = ((BasedataProp) mainEntityType.getProperty(propertys[0])).getBaseEntityId();
            value = QueryServiceHelper.query(baseEntityId, "id", new QFilter[]{new QFilter(propertys[1], qFilter.getCP(), value)})
                    .stream().map(row -> row.get("id")).collect(Collectors.toList());
            cp = "in";
        }
        StringBuilder sql = new StringBuilder(fieldMap.get(propertys[0])).append(' ').append(cp);
        // Both "in" and "not in" take this branch. The value may be a collection, an array or a
        // single object; three values give " (?,?,?)", and an empty list gives "(null)", which no
        // row satisfies, and adds no parameters.
        if (cp.endsWith("in")) {
            List<Object> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            sql.append(values.isEmpty() ? " (null)" : " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
            sqlParams.addAll(values);
        } else if (!cp.startsWith("is ")) {
            sql.append(" ?");
            sqlParams.add(value);
        }
        // Nested filters are appended with their own operator, each inside parentheses, and
        // recurse, so their parameters follow the outer filter's parameters in order.
        for (QFilter.QFilterNest nest : qFilter.getNests(false)) {
            sql.append(' ').append(nest.getOp()).append(" (").append(toSql(mainEntityType, nest.getFilter(), fieldMap, sqlParams)).append(')');
        }
        // The whole expression is parenthesized only when nests exist, so the caller's " and "
        // binds to the full nested group.
        return qFilter.getNests(false).isEmpty() ? sql.toString() : "(" + sql + ")";
    }
}

/*
 * Public entry point to the package-private DatacenterInformationFetcherDBImpl. It forwards each
 * query and execute call unchanged, so code outside this package can run SQL against a data
 * center's databases.
 */
package kd.bos.mc.core.service;

public class DatacenterDbServiceHelper {

    public static <T> T query(Long dataCenterId,
                              String dbKey,
                              String sql,
                              DatacenterInformationFetcherDBImpl.ResultHandler<T> handler) {
        return DatacenterInformationFetcherDBImpl.query(dataCenterId, dbKey, sql, handler);
    }

    /**
     * Like the four-argument form, except that the caller's exceptionHandler supplies the result
     * on failure instead of the default handler, which logs and returns null.
     */
    public static <T> T query(Long dataCenterId,
                              String dbKey,
                              String sql,
                              DatacenterInformationFetcherDBImpl.ResultHandler<T> handler,
                              DatacenterInformationFetcherDBImpl.ExceptionHandler<T> exceptionHandler) {
        return DatacenterInformationFetcherDBImpl.query(dataCenterId, dbKey, sql, handler, exceptionHandler);
    }

    public static void execute(Long dataCenterId, String dbKey, String sql) throws Throwable {
        DatacenterInformationFetcherDBImpl.execute(dataCenterId, dbKey, sql);
    }
}

import java.util.concurrent.Callable;

import com.pelbetor.seattle.exception.ExceptionUtil;

/** A class without a package, for AssertTest: the package of its caller is looked up. */
public class PackagelessCaller implements Callable<Object> {
    public Object call() {
        return ExceptionUtil.getStackTraceElementForCallingPackage();
    }
}

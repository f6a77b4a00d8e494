package kd.epm.eb.service.perm;

/**
 * Batch grant of member permissions by a model manager: the request is refused as a whole for anyone else.
 */
public class ManagerPermBatchServiceImpl extends MemberPermBatchServiceImpl {

    public ManagerPermBatchServiceImpl() {
        super(true);
    }
}

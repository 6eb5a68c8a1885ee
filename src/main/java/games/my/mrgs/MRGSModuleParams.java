package games.my.mrgs;

/**
 * Params that an SDK module is set up with.
 */
public interface MRGSModuleParams {
    /**
     * @return an independent copy.
     */
    MRGSModuleParams copy();
}

/*
 * Creates the point-of-interest repository once, from the backend's REST adapter, and hands out
 * that single instance. The constructor is package-private, so only code in this package builds
 * the manager.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.peldafen.passenger.data.models.POI;

/**
 * The company's own data: its points of interest (airports, stations...).
 */
public class CompanyManager {
    private final POIRepository mPOIRepository;

    CompanyManager(Backend backend) {
        mPOIRepository = backend.getRestAdapter().createRepository(POIRepository.class);
    }

    public POIRepository getPOIRepository() {
        return mPOIRepository;
    }

    /**
     * The default contract: GET /pois lists them (findAll), and fetchCacheAll answers from the
     * local store first.
     */
    public static class POIRepository extends PersistedModelRepository<POI> {
        public POIRepository() {
            // The null URL name leaves the route to the base class's default naming.
            super("poi", null, POI.class);
        }
    }
}

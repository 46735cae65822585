/*
 * Gives one session its own DAO for the cache table. The DAO is built from the master's shared
 * configuration and registered under VsCacheEntity, so generic session calls reach it.
 */
package com.valletix.appstudent.cache;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class CacheDaoSession extends AbstractDaoSession {

    private final DaoConfig cacheDaoConfig;

    private final VsCacheEntityDao vsCacheEntityDao;

    public CacheDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so that the identity scope set next belongs to this session and the
        // master's shared config stays unchanged.
        cacheDaoConfig = daoConfigMap.get(VsCacheEntityDao.class).clone();
        cacheDaoConfig.initIdentityScope(type);

        vsCacheEntityDao = new VsCacheEntityDao(cacheDaoConfig, this);

        registerDao(VsCacheEntity.class, vsCacheEntityDao);
    }
    
    public VsCacheEntityDao getVsCacheEntityDao() {
        return vsCacheEntityDao;
    }

}

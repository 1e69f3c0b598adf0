/*
 * Bridges Spring Data JDBC lifecycle events to SqlMetaUtils. Every relational event first
 * initializes metadata for its entity type, and then the base class dispatches it to the typed
 * hooks. The conversion and delete hooks pass the entity to the matching SqlMetaUtils callback.
 * The save hooks are left empty, so a save triggers only the initialization step here.
 */
package io.github.tordavia.jdbc.event.listener;

import io.github.tordavia.core.utils.SqlMetaUtils;

import jakarta.annotation.Nonnull;

import org.springframework.data.relational.core.mapping.event.AbstractRelationalEvent;
import org.springframework.data.relational.core.mapping.event.AbstractRelationalEventListener;
import org.springframework.data.relational.core.mapping.event.AfterConvertEvent;
import org.springframework.data.relational.core.mapping.event.AfterDeleteEvent;
import org.springframework.data.relational.core.mapping.event.AfterSaveEvent;
import org.springframework.data.relational.core.mapping.event.BeforeConvertEvent;
import org.springframework.data.relational.core.mapping.event.BeforeDeleteEvent;
import org.springframework.data.relational.core.mapping.event.BeforeSaveEvent;

/**
 * 适用于Jdbc为主，辅助Jpa的模式
 * <p>
 * 应用于自动配置类，在Spring Data Jdbc的实体事件中交由SqlMetaUtils处理实体
 */
public class JdbcOverJpaEventListener<T> extends AbstractRelationalEventListener<T> {

    @Override
    public void onApplicationEvent(@Nonnull AbstractRelationalEvent<?> event) {
        //初始化Aggregate注解元数据
        SqlMetaUtils.init(event.getType());
        // Must come after init so that the hooks it dispatches to find the type's metadata already
        // prepared.
        super.onApplicationEvent(event);
    }

    @Override
    protected void onBeforeConvert(@Nonnull BeforeConvertEvent<T> event) {
        SqlMetaUtils.onBeforeConvert(event.getEntity());
    }

    @Override
    protected void onAfterConvert(@Nonnull AfterConvertEvent<T> event) {
        SqlMetaUtils.onAfterConvert(event.getEntity());
    }

    /**
     * Before-save events get no entity handling here beyond the type initialization.
     */
    @Override
    protected void onBeforeSave(@Nonnull BeforeSaveEvent<T> event) {

    }

    @Override
    protected void onAfterSave(@Nonnull AfterSaveEvent<T> event) {

    }

    @Override
    protected void onBeforeDelete(@Nonnull BeforeDeleteEvent<T> event) {
        SqlMetaUtils.onBeforeDelete(event.getEntity());
    }

    @Override
    protected void onAfterDelete(@Nonnull AfterDeleteEvent<T> event) {
        SqlMetaUtils.onAfterDelete(event.getEntity());
    }

}

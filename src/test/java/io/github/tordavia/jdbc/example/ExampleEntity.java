/*
 * A Spring Data JDBC entity with a String id, a name, tenant and user ids, and an Integer
 * soft-delete flag. Its JPA-annotated lifecycle methods are found and run by SqlMetaUtils, and
 * each records its own name in callbacks, so tests can check which ones ran and in what order.
 * prePersist also assigns the id, which makes saving work without a database-generated key.
 */
package io.github.tordavia.jdbc.example;

import jakarta.persistence.PostLoad;
import jakarta.persistence.PostRemove;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreRemove;
import jakarta.persistence.PreUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;

/**
 * The example's entity: a Spring Data JDBC aggregate that also carries JPA lifecycle methods.
 */
public class ExampleEntity {

    /**
     * Null until the first save. While it is null, Spring Data treats the entity as new.
     */
    @Id
    private String id;
    private String name;
    private Long tenantId;
    private String userId;
    /**
     * New rows start at 0. The repository's soft delete sets the flag to 1 and keeps the row.
     */
    private Integer deleted = 0;
    /** The JPA lifecycle methods that ran on this instance. */
    @Transient
    private final List<String> callbacks = new ArrayList<>();

    @PrePersist
    void prePersist() {
        // Keeps an id the caller has already set and creates a random UUID only when there is
        // none.
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        callbacks.add("PrePersist");
    }

    @PreUpdate
    void preUpdate() {
        callbacks.add("PreUpdate");
    }

    @PostLoad
    void postLoad() {
        callbacks.add("PostLoad");
    }

    @PreRemove
    void preRemove() {
        callbacks.add("PreRemove");
    }

    @PostRemove
    void postRemove() {
        callbacks.add("PostRemove");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public List<String> getCallbacks() {
        return callbacks;
    }

    /**
     * Leaves out callbacks, so printed rows show only the mapped fields.
     */
    @Override
    public String toString() {
        return "ExampleEntity{id=" + id + ", name=" + name + ", tenantId=" + tenantId + ", userId=" + userId
                + ", deleted=" + deleted + "}";
    }
}

/*
 * Generic repository base that answers a client DataRequest with a DataResponse. specificationFrom
 * turns the request's filter into a JPA Specification through RepositoryUtils. findAll then
 * chooses among the JpaRepository and JpaSpecificationExecutor overloads by whether a filter, a
 * page or a sort is present. When the request asks for it, findAll also adds a total count under
 * the same filter.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.repository.RepositoryUtils;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface JpaDataRequestAware<T, I extends Serializable> extends JpaRepository<T, I>, JpaSpecificationExecutor<T> {
    /**
     * A null result means no filtering, and findAll checks for that null before choosing an
     * overload.
     */
    default Specification<T> specificationFrom(DataRequest request) {
        if (request == null || request.getFilter() == null || request.getFilter().isEmpty()) {
            return null;
        }
        return (root, query, cb) -> new RepositoryUtils().toPredicate(request, root, cb);
    }

    default DataResponse findAll(DataRequest request) {
        DataResponse result = new DataResponse();
        RepositoryUtils repositoryUtils = new RepositoryUtils();

        Specification<T> specification = specificationFrom(request);
        Pageable pageable = repositoryUtils.pageableFrom(request);
        // A sort is derived only when there is no Pageable, so a paged request uses whatever
        // ordering pageableFrom placed in the Pageable.
        Sort sort = (pageable != null) ? null : repositoryUtils.sortFrom(request);

        List<T> list;
        if (specification != null) {
            if (pageable != null) {
                list = findAll(specification, pageable).getContent();
            } else if (sort != null) {
                list = findAll(specification, sort);
            } else {
                list = findAll(specification);
            }
        } else {
            if (pageable != null) {
                list = findAll(pageable).getContent();
            } else if (sort != null) {
                list = findAll(sort);
            } else {
                list = findAll();
            }
        }

        result.setData(list);
        if (request.isReturnTotalCount()) {
            if (specification != null) {
                // The count uses the same specification as the data query, so it reports all
                // matching rows rather than the size of the current page.
                result.setCount((int) count(specification));
            } else {
                result.setCount((int) count());
            }
        }

        return result;
    }
}

package app.clinical;

import java.util.List;

/**
 * Supplies lists of records and of entities, each typed by the caller as a kind of AgeCriteria.
 */
public interface EntityListSource {

   public <T extends AgeCriteria> List<T>         getRecords    (        );
   public <T extends AgeCriteria> List<T>          getEntities   (        );
}

package org.lanlatra.query.dao;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class is used to keep track of all of the information that is needed to build a query.
 *
 */
public class QueryBuildRequest implements Serializable {

  /**
   * Kept fixed so previously serialized requests still deserialize; changing it makes them
   * unreadable.
   */
  private static final long serialVersionUID = 7005980371873173414L;

  private String delimiter = ",";
  // A Path is not Serializable: writeObject and readObject carry it as text.
  private transient Path inputFile;
  private Collection<String> inputNames;
  private Collection<MappedParameter> mappedParameters;
  private Map<FilterType, Collection<String>> filters;
  private GraphTraverse traverse = GraphTraverse.VARIANT_TO_VARIANT;


  /**
   * The path to the input file
   *
   * @return the inputFile
   */
  public Path getInputFile() {
    return inputFile;
  }

  /**
   * The path of the input file.
   *
   * @param inputFile the inputFile to set
   */
  public void setInputFile(Path inputFile) {
    this.inputFile = inputFile;
  }

  /**
   * Returns the user defined input names
   *
   * @return inputNames
   */
  public Collection<String> getInputNames() {
    return inputNames;
  }

  /**
   * Assigns the user defined input names
   *
   * @param inputNames the inputNames to set
   */
  public void setInputNames(Collection<String> inputNames) {
    this.inputNames = inputNames;
  }


  /**
   * The delimiter to use in the query exports
   *
   * @return the delimiter
   */
  public String getDelimiter() {
    return delimiter;
  }

  /**
   * The delimiter to use in the query exports
   *
   * @param delimiter the delimiter to set
   */
  public void setDelimiter(String delimiter) {
    this.delimiter = delimiter;
  }

  /**
   * Reference to the last result count from the query
   *
   * @return the count
   */
  public long getCount() {
    return count;
  }

  /**
   * Reference to the last result count from the query
   *
   * @param count the count to set
   */
  public void setCount(long count) {
    this.count = count;
  }

  /**
   * The routes for traversing to the data.
   *
   * @return routes
   */
  public Set<Route> getRoutes() {
    return routes;
  }

  /**
   * The routes for traversing to the data.
   *
   * @param routes the routes to set
   */
  public void setRoutes(Set<Route> routes) {
    this.routes = routes;
  }

  /**
   * Adds the {@link Route}s to the existing collection
   *
   * @param routes the routes to add
   */
  public void add(Route... routes) {
    // Routes start out null and the first add creates the set. Because it is a set, adding a route
    // twice keeps one copy.
    if (this.routes == null) {
      this.routes = new HashSet<Route>();
    }
    for (Route route : routes) {
      this.routes.add(route);
    }
  }

  /**
   * Removes the {@link Route}s from the existing collection
   *
   * @param routes the routes to remove
   */
  public void remove(Route... routes) {
    // Even a removal leaves routes non-null, which then differs in equals and hashCode from a
    // request whose routes are null.
    if (this.routes == null) {
      this.routes = new HashSet<Route>();
    }
    for (Route route : routes) {
      this.routes.remove(route);
    }
  }

  /**
   * Defines the routes to populate the results.
   */
  private Set<Route> routes;

  /**
   * Indicates the starting class and the last label class to populate
   */
  public GraphTraverse getTraverse() {
    return traverse;
  }

  /**
   * Indicates the starting class and the last label class to populate.
   * Routes that do not fit the traverse are removed.
   *
   * @param traverse
   */
  public void setTraverse(final GraphTraverse traverse) {
    // The traverse is stored before the null check, so it is set even when no routes exist yet.
    // Routes supplied later through setRoutes or add are not filtered.
    this.traverse = traverse;
    if (routes == null) {
      return;
    }
    // Only routes that start from the traverse's starting side are kept. Gene-to-gene keeps none,
    // variant-to-gene drops the gene-side routes, and gene-to-variant drops the variant-side
    // routes. Any other value, including the default VARIANT_TO_VARIANT, keeps them all.
    if (traverse == GraphTraverse.GENE_TO_GENE) {
      routes.clear();
    } else if (traverse == GraphTraverse.VARIANT_TO_GENE) {
      routes.remove(Route.GEV);
      routes.remove(Route.GTV);
    } else if (traverse == GraphTraverse.GENE_TO_VARIANT) {
      routes.remove(Route.VEG);
      routes.remove(Route.VTG);
    }
  }

  /**
   * The mapped parameters for the query
   *
   * @return the mappedParameters
   */
  public Collection<MappedParameter> getMappedParameters() {
    if (mappedParameters == null) {
      mappedParameters = new ArrayList<MappedParameter>();
    }
    return mappedParameters;
  }

  /**
   * @param mappedParameters the mappedParameters to set
   */
  public void setMappedParameters(Collection<MappedParameter> mappedParameters) {
    this.mappedParameters = mappedParameters;
  }

  /**
   * Adds a mapped parameter
   *
   * @param map
   */
  public void add(MappedParameter map) {
    if (mappedParameters == null) {
      mappedParameters = new ArrayList<MappedParameter>();
    }
    mappedParameters.add(map);
  }

  /**
   * Removes the mapped parameter
   *
   * @param map
   */
  public void remove(MappedParameter map) {
    if (mappedParameters == null) {
      mappedParameters = new ArrayList<MappedParameter>();
    }
    mappedParameters.remove(map);
  }

  /**
   * Replaces all mapped parameters with the given ones
   *
   * @param sel
   */
  public void overrideMappedParameters(final Collection<MappedParameter> sel) {
    // Going through the getter creates the list when it is null. If sel is the very collection
    // held here, clear empties it before addAll and the result is empty.
    final Collection<MappedParameter> ps = getMappedParameters();
    ps.clear();
    ps.addAll(sel);
  }

  /**
   * Returns the filter values by filter type.
   *
   * @return the filters
   */
  public Map<FilterType, Collection<String>> getFilters() {
    return filters;
  }

  /**
   * Assigns the filter values by filter type.
   *
   * @param filters
   */
  public void setFilters(final Map<FilterType, Collection<String>> filters) {
    this.filters = filters;
  }

  /**
   * Adds a filter value for the type
   *
   * @param type
   * @param text
   */
  public void addFilter(final FilterType type, final String text) {
    // Values per type keep insertion order and may repeat; removeFilter drops only one occurrence.
    if (filters == null) {
      filters = new HashMap<FilterType, Collection<String>>();
    }
    if (!filters.containsKey(type)) {
      filters.put(type, new LinkedList<String>());
    }
    filters.get(type).add(text);
  }

  /**
   * Removes a filter value for the type
   *
   * @param type
   * @param text
   */
  public void removeFilter(final FilterType type, final String text) {
    // Every filter accessor creates the map and an empty list for each type it touches. Even a
    // lookup therefore adds keys, and equals and hashCode then see them.
    if (filters == null) {
      filters = new HashMap<FilterType, Collection<String>>();
    }
    if (!filters.containsKey(type)) {
      filters.put(type, new LinkedList<String>());
    }
    filters.get(type).remove(text);

  }

  /**
   * Returns true if any of the types has a filter value
   *
   * @param types
   * @return
   */
  public boolean containsFilters(final FilterType... types) {
    if (filters == null) {
      filters = new HashMap<FilterType, Collection<String>>();
    }
    // Missing keys are filled first so the second loop's get never returns null. With no types
    // given, the result is false.
    for (final FilterType type : types) {
      if (!filters.containsKey(type)) {
        filters.put(type, new LinkedList<String>());
      }
    }

    for (final FilterType type : types) {
      if (!filters.get(type).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the type has the filter value
   *
   * @param type
   * @param text
   * @return
   */
  public boolean containsFilter(final FilterType type, final String text) {
    if (filters == null) {
      filters = new HashMap<FilterType, Collection<String>>();
    }
    if (!filters.containsKey(type)) {
      filters.put(type, new LinkedList<String>());
    }
    return filters.get(type).contains(text);
  }

  public void clearFilter(final FilterType type) {
    if (filters == null) {
      filters = new HashMap<FilterType, Collection<String>>();
    }
    if (!filters.containsKey(type)) {
      filters.put(type, new LinkedList<String>());
    }
    filters.get(type).clear();
  }

  /**
   * Returns the number of filter values for the type
   *
   * @param type
   * @param text
   * @return
   */
  public int sizeFilter(final FilterType type, final String text) {
    if (filters == null) {
      filters = new HashMap<FilterType, Collection<String>>();
    }
    if (!filters.containsKey(type)) {
      filters.put(type, new LinkedList<String>());
    }
    return filters.get(type).size();
  }

  /**
   * The count is the number of the records returned by the query
   */
  private long count;


  @Override
  public int hashCode() {
    // Every field, including count and the mutable collections, feeds the hash, so it changes
    // whenever any of them is modified.
    return Objects.hash(count, delimiter, filters, inputFile, inputNames, mappedParameters, routes, traverse);
  }


  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
      } if (!(obj instanceof QueryBuildRequest)) {
        return false;
        }
    final QueryBuildRequest other = (QueryBuildRequest) obj;
    return count == other.count && Objects.equals(delimiter, other.delimiter)
        && Objects.equals(filters, other.filters) && Objects.equals(inputFile, other.inputFile)
        && Objects.equals(inputNames, other.inputNames)
        && Objects.equals(mappedParameters, other.mappedParameters)
        && Objects.equals(routes, other.routes) && traverse == other.traverse;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeObject(inputFile == null ? null : inputFile.toString());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    String file = (String) in.readObject();
    inputFile = file == null ? null : Paths.get(file);
  }
}

/*
 * Builds a tree of query selections. Each builder holds its field description, scalar field
 * holders, child builders in insertion order, and optional arguments, paging and response
 * handling. Methods that add a child return that child, so callers chain into nested selections.
 * Calling build on any node walks up to the root and converts the whole tree recursively. Response
 * handling is attached per node, either as a mapper-backed projection or as a consumer.
 * Precondition checks stop a node from getting a second mapper or handler, or its arguments twice.
 */
package norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class QueryBuilder {
    private final FieldSpec info;
    @Nullable
    private final QueryBuilder parent;

    /**
     * The root has no parent and no alias, and is typed JSONObject.
     */
    public static QueryBuilder root(String name) {
        return new QueryBuilder(new FieldSpec(name, (String) null, false, JSONObject.class), (QueryBuilder) null);
    }

    /**
     * Child builders, kept in insertion order, which toQuery preserves.
     */
    private final List children = new ArrayList();
    /**
     * Holds TextHolder entries. getField keeps them unique by value, but addFragmentWithId adds
     * one directly.
     */
    private final List fields = new ArrayList();
    @Nullable
    private MapperFactory mapperFactory;
    @Nullable
    private HandlerFactory handlerFactory;
    @Nullable
    private ResponseHandler handler;
    @Nullable
    private ResponseConsumer consumer;
    @Nullable
    private Arguments arguments;
    @Nullable
    private PageArgs pageArgs;

    private QueryBuilder(FieldSpec info, @Nullable QueryBuilder parent) {
        this.info = info;
        this.parent = parent;
    }

    /**
     * Repeated calls with the same name return the same holder, so the field appears once and all
     * callers read through one holder.
     */
    public TextHolder getField(@NotNull String name) {
        TextHolder field = this.findField(name);
        if (field != null) {
            return field;
        } else {
            field = new TextHolder(name);
            this.fields.add(field);
            return field;
        }
    }

    public QueryBuilder addObject(@NotNull String name) {
        return this.addChild(name, false, JSONObject.class);
    }

    public QueryBuilder addObject(@NotNull String name, boolean list) {
        return this.addChild(name, list, JSONObject.class);
    }

    /**
     * Unlike getField, this does not deduplicate: two calls with the same type name add two
     * fragments.
     */
    public QueryBuilder addFragment(@NotNull String typeName) {
        QueryBuilder fragment = new QueryBuilder(new FieldSpec(typeName, "... on", false, (Class) null), this);
        this.children.add(fragment);
        return fragment;
    }

    /**
     * Typed JSONArray, but the list flag stays false; only addObject(name, true) sets it.
     */
    public QueryBuilder addList(@NotNull String name) {
        return this.addChild(name, false, JSONArray.class);
    }

    /**
     * Fails if this node already has a mapper or a handler. The factory receives this builder, so
     * it can register the fields it will read before the query is built.
     */
    public Projection mapWith(@NotNull MapperFactory factory) {
        Preconditions.check(this.mapperFactory == null);
        Preconditions.check(this.handler == null);
        this.mapperFactory = factory;
        MappedProjection projection = new MappedProjection(factory.create(this));
        this.handler = projection;
        return projection;
    }

    /**
     * The mapper is wired on a new array child. limitFirst, though, puts "first" = 100 into this
     * node's own arguments. So this node must have no arguments yet, and withArguments or
     * withInput on it will fail afterwards. The result is the ListField used with readList or
     * readSet.
     */
    public ListField addMappedList(@NotNull String name, boolean limitFirst, @NotNull MapperFactory factory) {
        QueryBuilder child = this.addChild(name, false, JSONArray.class);
        child.mapperFactory = factory;
        ListProjection projection = new ListProjection(factory.create(child));
        child.handler = projection;
        if (limitFirst) {
            Preconditions.check(this.arguments == null);
            this.arguments = new Arguments();
            this.arguments.put("first", 100);
        }

        return projection;
    }

    public QueryBuilder addConnection(@NotNull String name, @Nullable Integer first, @Nullable String after, @Nullable Consumer<Arguments> argumentsConfigurer) {
        // On the root the cursor must be null, and below the root it is required; the second check
        // also requires an existing "id" field on non-root nodes.
        Preconditions.check((this.parent == null) == (after == null));
        Preconditions.check(this.parent == null || this.findField("id") != null);
        QueryBuilder connection = this.addChild(name, false, JSONObject.class);
        connection.pageArgs = new PageArgs(first, after);
        connection.pageArgs.readPageInfo(connection);
        if (argumentsConfigurer != null) {
            connection.withArguments(argumentsConfigurer);
        }

        // Returns the "nodes" child, not the connection, so callers add node fields directly.
        // pageInfo and the paging arguments stay on the connection.
        return connection.addChild("nodes", false, JSONArray.class);
    }

    /**
     * Unlike addConnection, this always requires an "id" field on this node and returns nothing.
     * The handler lives on the "nodes" child.
     */
    public void addConnectionWithHandler(@NotNull String name, @Nullable Integer first, @NotNull String after, @NotNull HandlerFactory factory) {
        Preconditions.check(this.findField("id") != null);
        QueryBuilder connection = this.addChild(name, false, JSONObject.class);
        connection.pageArgs = new PageArgs(first, after);
        connection.pageArgs.readPageInfo(connection);
        QueryBuilder nodes = connection.addChild("nodes", false, JSONArray.class);
        nodes.consumer = factory.create(nodes);
        nodes.handlerFactory = factory;
    }

    /**
     * Allowed only once per node, and not after a mapper or handler is set. The factory runs
     * immediately with this builder.
     */
    public QueryBuilder handleWith(@NotNull HandlerFactory factory) {
        Preconditions.check(this.mapperFactory == null);
        Preconditions.check(this.handlerFactory == null);
        Preconditions.check(this.handler == null);
        this.handlerFactory = factory;
        this.consumer = factory.create(this);
        return this;
    }

    /**
     * Goes through handleWith, so the same checks apply. The mapper is created when handleWith
     * runs, and each consumed reader's mapped result is passed to transform.set.
     */
    public QueryBuilder mapWithTransform(@NotNull MapperFactory factory, @NotNull ResponseTransform transform) {
        return this.handleWith((node) -> {
            ResponseFunction function = factory.create(node);
            return (reader) -> {
                transform.set(function.apply(reader));
            };
        });
    }

    /**
     * withArguments, withInput and addMappedList with limitFirst share one arguments slot, so only
     * one of them may run per node.
     */
    public QueryBuilder withArguments(Consumer<Arguments> configurer) {
        Preconditions.check(this.arguments == null);
        this.arguments = new Arguments();
        configurer.accept(this.arguments);
        return this;
    }

    /**
     * The configurer fills the object returned by arguments.object("input") rather than the top
     * level.
     */
    public QueryBuilder withInput(Consumer<Arguments> configurer) {
        Preconditions.check(this.arguments == null);
        this.arguments = new Arguments();
        configurer.accept(this.arguments.object("input"));
        return this;
    }

    public QueryBuilder addFragmentWithId(@NotNull String typeName) {
        QueryBuilder fragment = new QueryBuilder(new FieldSpec(typeName, "... on", false, (Class) null), this);
        // Adds "id" directly, so findField sees it on the fragment and addConnection or
        // addConnectionWithHandler can be called there.
        fragment.fields.add(new TextHolder("id"));
        this.children.add(fragment);
        return fragment;
    }

    public QueryBuilder configure(@NotNull Consumer<QueryBuilder> configurer) {
        configurer.accept(this);
        return this;
    }

    public Query build() {
        // the query is always built from the root builder
        QueryBuilder root;
        for (root = this; root.parent != null; root = root.parent) {
        }

        return root.toQuery();
    }

    /**
     * Linear scan comparing each holder's value with the name; returns null when none matches or
     * the list is empty.
     */
    @Nullable
    private TextHolder findField(@NotNull String name) {
        Iterator iterator = this.fields.iterator();

        TextHolder field;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            field = (TextHolder) iterator.next();
        } while (!field.getValue().equals(name));

        return field;
    }

    @NotNull
    private QueryBuilder addChild(String name, boolean list, @NotNull Class type) {
        QueryBuilder child = new QueryBuilder(new FieldSpec(name, (String) null, list, type), this);
        this.children.add(child);
        return child;
    }

    /**
     * The arguments are rendered to text first. Children are converted depth first in insertion
     * order, and the handler and consumer are passed along unchanged.
     */
    private Query toQuery() {
        StringBuilder builder = new StringBuilder();
        if (this.arguments != null) {
            this.arguments.appendTo(builder);
        }

        return new Query(this.info, this.pageArgs, Strings.nullIfEmpty(builder.toString()), this.fields, (List) this.children.stream().map((child) -> {
            return ((QueryBuilder) child).toQuery();
        }).collect(Collectors.toList()), this.handler, this.consumer);
    }
}

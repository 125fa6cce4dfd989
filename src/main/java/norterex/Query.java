/*
 * Runs a tree of Query nodes, each tied to one field of a GraphQL request, against a Sender, and
 * feeds the answer back through the same tree. The constructor links every field and child to its
 * owning node. toNode rebuilds the request text from the tree, and findNextPages walks the answer
 * JSON alongside the tree to find connections with further pages. Once paging ends, consume walks
 * the merged answer again and gives each consumer a Reader. The Reader uses the parent links and
 * find to step from its node to the JSON of any field, projection or list below it.
 */
package norterex;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A GraphQL query as QueryBuilder built it. {@link #execute} sends its text (QueryNode), fetches every further page
 * of each connection the answer reports (a nested connection again under {@code node(id)} of its owner, merged by
 * IdReferenceRule; a root one at the root, merged by ObjectAdapter), then hands the merged answer to the consumers.
 */
final class Query {

    /**
     * Posts a GraphQL request ({@code {"query": text}}) and returns the answer's JSON ({@code data}, {@code errors}).
     */
    interface Sender {
        JSONObject send(@NotNull JSONObject request, @NotNull String name) throws IOException;
    }

    private final FieldSpec info;
    @Nullable
    private final PageArgs pageArgs;
    @Nullable
    private final String argText;
    private final List<TextHolder> fields;
    private final List<Query> children;
    @Nullable
    private final ResponseHandler handler;
    @Nullable
    private final ResponseConsumer consumer;
    @Nullable
    private Query parent;

    Query(@NotNull FieldSpec info, @Nullable PageArgs pageArgs, @Nullable String argText, @NotNull List<TextHolder> fields, @NotNull List<Query> children,
          @Nullable ResponseHandler handler, @Nullable ResponseConsumer consumer) {
        this.info = info;
        this.pageArgs = pageArgs;
        this.argText = argText;
        this.fields = fields;
        this.children = children;
        this.handler = handler;
        this.consumer = consumer;
        // Readers find a field's JSON object through this owner link; passing the same TextHolder
        // to a second Query moves the link there.
        fields.forEach(field -> field.owner = this);
        // Parent links let root(), nextPage and Reader.locate climb from a node toward the root; a
        // node placed under two parents keeps only the last one.
        children.forEach(child -> child.parent = this);
    }

    /**
     * Errors of the answer are thrown as GitHubRequestException (NodeNotFoundException if GitHub found none of what
     * was asked for), answers of another shape as IOException.
     */
    @SneakyThrows
    public static void execute(@NotNull Query query, @NotNull Sender sender, @NotNull QueryOptions options) {
        // The first request asks for the first page of every connection, because toNode passes no
        // cursor anywhere in the tree.
        final JsonDocument document = JsonDocument.wrap(send(sender, query.toNode(null).build(), query.info.name));
        // Each round rescans the whole merged document, so connections inside freshly merged pages
        // are requested in the next round; the loop stops only once a scan finds no connection
        // whose pageInfo reports hasNextPage.
        for (List<BaseAdapter> pages = query.findNextPages(document.getRoot(), null); !pages.isEmpty(); pages = query.findNextPages(document.getRoot(), null)) {
            for (BaseAdapter page : pages) {
                final JSONObject data = send(sender, page.toQuery(), page.getName());
                // Each page query has a single root field, so its data must hold exactly one
                // entry, and the value of that entry is what gets merged.
                Preconditions.check(data.size() == 1);
                page.write(document, (JSONObject) data.values().iterator().next());
            }
        }
        // Consumers run only after paging has ended, so they read the merged document rather than
        // the first answer alone.
        query.consume(document.getRoot());
    }

    @NotNull
    private static JSONObject send(@NotNull Sender sender, @NotNull String text, @NotNull String name) throws IOException {
        final JSONObject request = new JSONObject();
        request.put("query", text);
        final JSONObject answer = sender.send(request, name);
        final JSONArray errors = JsonAccess.getOptional(answer, "errors", JSONArray.class);
        // Any non-empty errors array throws, even when data came back alongside it; an absent or
        // empty array counts as success.
        if (errors != null && !errors.isEmpty()) {
            final List<String> messages = new ArrayList<>();
            // Starts true and is cleared by any error that is not an object of type NOT_FOUND, so
            // NodeNotFoundException needs every error to be NOT_FOUND; one NOT_FOUND error plus
            // one error of any other type gives GitHubRequestException.
            boolean notFound = true;
            for (Object error : errors) {
                messages.add(error instanceof JSONObject object ? String.valueOf(object.get("message")) : String.valueOf(error));
                notFound &= error instanceof JSONObject object && "NOT_FOUND".equals(object.get("type"));
            }
            throw notFound ? new NodeNotFoundException(String.join("\n", messages)) : new GitHubRequestException(String.join("\n", messages));
        }
        return JsonAccess.getRequired(answer, "data", JSONObject.class);
    }

    private boolean isFragment() {
        // A node without a type stands for an inline fragment, whose fields GraphQL returns
        // directly on the enclosing object.
        return info.type == null;
    }

    @NotNull
    private QueryNode toNode(@Nullable String cursor) {
        final List<QueryNode> nodes = new ArrayList<>();
        for (Query child : children) {
            // Children always start at their first page and only this node carries the cursor, so
            // a next-page request fetches nested connections from their start.
            nodes.add(child.toNode(null));
        }
        return new QueryNode(info, pageArgs, argText, fields, nodes, cursor);
    }

    @Nullable
    private static Object childOf(@NotNull JSONObject object, @NotNull Query child) {
        // A fragment's fields sit on the enclosing object itself, so a fragment child walks the
        // same object instead of looking up a member named after it.
        return child.isFragment() ? object : object.get(child.info.name);
    }

    /**
     * @param owner the object that holds {@code json}
     */
    @NotNull
    private List<BaseAdapter> findNextPages(@Nullable Object json, @Nullable JSONObject owner) {
        final List<BaseAdapter> pages = new ArrayList<>();
        // An array answers a list field: each element is matched against this same node, and the
        // object that holds the list stays the owner.
        if (json instanceof JSONArray array) {
            for (Object element : array) {
                pages.addAll(findNextPages(element, owner));
            }
        } else if (json instanceof JSONObject object) {
            // Only connection nodes, those with PageArgs, are paged; their object must carry
            // pageInfo with hasNextPage and, when that is true, endCursor, or the required lookups
            // fail.
            if (pageArgs != null) {
                final JSONObject pageInfo = JsonAccess.getRequired(object, "pageInfo", JSONObject.class);
                if (JsonAccess.getRequired(pageInfo, "hasNextPage", Boolean.class)) {
                    pages.add(nextPage(JsonAccess.getRequired(pageInfo, "endCursor", String.class), owner));
                }
            }
            // Children are searched even on connections that have more pages, so nested
            // connections in pages already fetched are paged in the same round; the current object
            // becomes their owner, whose id nextPage needs.
            for (Query child : children) {
                pages.addAll(child.findNextPages(childOf(object, child), object));
            }
        }
        return pages;
    }

    /**
     * The query of this connection's page after {@code cursor}: at the root, or under {@code node(id)} of its owner,
     * typed as PageArgs' after names it.
     */
    @NotNull
    private BaseAdapter nextPage(@NotNull String cursor, @Nullable JSONObject owner) {
        final Query root = root();
        final QueryNode page = toNode(cursor);
        // A connection directly under the root is refetched by repeating the root field with only
        // this page below it; deeper connections are reached through node(id) of their owner, so
        // the owner must have been fetched with an id field.
        if (parent == root) {
            return new ObjectAdapter(info.name, new QueryNode(root.info, null, null, List.of(), List.of(page), null));
        }
        // The owner's id is required, and checkNotNull fails when no owner was passed in.
        final String id = JsonAccess.getRequired(Preconditions.checkNotNull(owner), "id", String.class);
        final Arguments arguments = new Arguments();
        arguments.put("id", id);
        final StringBuilder argText = new StringBuilder();
        arguments.appendTo(argText);
        // Wraps the page in an inline fragment on the type that PageArgs.getAfter names, alongside
        // id, so that node(id) can reach a field that only that type has.
        final QueryNode fragment = new QueryNode(new FieldSpec(Preconditions.checkNotNull(pageArgs).getAfter(), "... on", false, null), null, null,
                                                 List.of(new TextHolder("id")), List.of(page), null);
        final QueryNode node = new QueryNode(new FieldSpec("node", null, false, JSONObject.class), null, argText.toString(), List.of(), List.of(fragment), null);
        return new IdReferenceRule(id, new QueryNode(root.info, null, null, List.of(), List.of(node), null));
    }

    @NotNull
    private Query root() {
        Query root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    private void consume(@Nullable Object json) throws IOException {
        if (json instanceof JSONArray array) {
            for (Object element : array) {
                consume(element);
            }
        } else if (json instanceof JSONObject object) {
            // Consumers are called parent first, then for the children in their order; an array
            // calls them once per element.
            if (consumer != null) {
                consumer.consume(new Reader(this, object));
            }
            for (Query child : children) {
                child.consume(childOf(object, child));
            }
        }
    }

    @Nullable
    private Query find(@NotNull Object handler) {
        // Matching is by identity: Reader passes the Projection or ListField object itself, which
        // must be the one this node was built with, and the first match in depth-first order wins.
        if (this.handler == handler) {
            return this;
        }
        for (Query child : children) {
            final Query found = child.find(handler);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads the fields of one object of the answer, and of the objects below it that the query asked for.
     */
    private static final class Reader implements ResponseReader {
        private final Query node;
        private final JSONObject object;

        Reader(@NotNull Query node, @NotNull JSONObject object) {
            this.node = node;
            this.object = object;
        }

        /**
         * @return the object of the answer that stands for {@code target}, a part of this reader's node; null where the answer has none
         */
        @Nullable
        private JSONObject locate(@NotNull Query target) {
            // Collects the nodes from target up to, but excluding, this reader's node, pushing
            // each one so that the node nearest the reader comes first; reaching a null parent
            // means target is not below the node, and checkNotNull fails.
            final Deque<Query> path = new ArrayDeque<>();
            for (Query query = target; query != node; query = query.parent) {
                path.push(Preconditions.checkNotNull(query));
            }
            JSONObject current = object;
            for (Query query : path) {
                // Walks down by field name and skips fragment nodes, since they share their
                // parent's object; once a lookup yields null, current stays null for the rest of
                // the path.
                if (current != null && !query.isFragment()) {
                    current = JsonAccess.getOptional(current, query.info.name, JSONObject.class);
                }
            }
            return current;
        }

        @Nullable
        private <T> T read(@NotNull TextHolder field, @NotNull Class<T> type, boolean required) throws IOException {
            // The field is read from the object that its owning query maps to; a missing object
            // fails only for required reads, so readString throws where readNullableString returns
            // null.
            final JSONObject owner = locate(field.owner);
            if (owner == null && required) {
                throw new IOException("Missing '" + field.owner.info.name + "' in the answer");
            }
            return owner == null ? null : required ? JsonAccess.getRequired(owner, field.value, type) : JsonAccess.getOptional(owner, field.value, type);
        }

        @Override
        public String readString(TextHolder field) throws IOException {
            return read(field, String.class, true);
        }

        @Nullable
        @Override
        public String readNullableString(TextHolder field) throws IOException {
            return read(field, String.class, false);
        }

        @Override
        public boolean readBoolean(TextHolder field) throws IOException {
            return read(field, Boolean.class, true);
        }

        @Override
        public long readLong(TextHolder field) throws IOException {
            // Any JSON number is accepted, and longValue truncates a fractional one, e.g. 2.9
            // becomes 2.
            return read(field, Number.class, true).longValue();
        }

        @Nullable
        @Override
        public Long readNullableLong(TextHolder field) throws IOException {
            final Number value = read(field, Number.class, false);
            return value != null ? value.longValue() : null;
        }

        @Override
        public Date readDate(TextHolder field) throws IOException {
            final String value = readString(field);
            try {
                // Instant.parse takes ISO-8601 instant text; a missing value has already failed in
                // readString, and unparsable text is rethrown as IOException naming the field and
                // the value.
                return Date.from(Instant.parse(value));
            } catch (DateTimeParseException e) {
                throw new IOException("Unexpected date in '" + field.value + "': " + value, e);
            }
        }

        @NotNull
        @Override
        @SneakyThrows
        public Object readObject(Projection projection) {
            // SneakyThrows lets this IOException leave the method without a throws clause.
            final Object value = readNullableObject(projection);
            if (value == null) {
                throw new IOException("Missing object in the answer below '" + node.info.name + "'");
            }
            return value;
        }

        @Nullable
        @Override
        @SneakyThrows
        public Object readNullableObject(Projection projection) {
            // The projection must have been given to a node below this reader's node, or
            // checkNotNull fails.
            final Query query = Preconditions.checkNotNull(node.find(projection));
            final JSONObject found = locate(query);
            final MappedProjection mapped = (MappedProjection) projection;
            // The projection keeps its result in its own value field; a missing object hands read
            // a null reader, and the value returned is whatever read leaves there.
            mapped.read(found != null ? new Reader(query, found) : null);
            return mapped.value;
        }

        @NotNull
        @Override
        @SneakyThrows
        public List readList(ListField field) {
            final Query query = Preconditions.checkNotNull(node.find(field));
            // The list is a JSON array held by the parent's object, so the parent is located
            // rather than the list node itself, which locate would look up as an object.
            final JSONObject owner = locate(Preconditions.checkNotNull(query.parent));
            final JSONArray array = owner != null ? JsonAccess.getOptional(owner, query.info.name, JSONArray.class) : null;
            final ListProjection projection = (ListProjection) field;
            // The projection collects into one reused values list, so the list is cleared before
            // each read and copied on return; a later readList on the same field does not alter a
            // list already returned. Each element must be a JSON object.
            projection.values.clear();
            if (array != null) {
                for (Object element : array) {
                    projection.read(new Reader(query, (JSONObject) element));
                }
            }
            return new ArrayList(projection.values);
        }

        @NotNull
        @Override
        public Set readSet(ListField field) {
            // Keeps the list order and drops any element equal to an earlier one.
            return new LinkedHashSet(readList(field));
        }
    }
}

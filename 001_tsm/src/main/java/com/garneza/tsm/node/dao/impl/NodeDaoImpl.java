/*
 * Serves node queries and updates by building HQL strings, with quotes escaped through DaoHelper,
 * and passing them to the inherited query methods. Subtrees are found by uri prefix: descendants
 * of a node have uris starting with its uri plus "/", so depth is measured by counting path parts,
 * and a parent is found by cutting off the last part. The inner initialize methods force lazy
 * collections to load so returned nodes can be read after loading. checkAndDeleteNodeSegmentFk
 * reads the segment table's foreign keys from JDBC metadata and drops those that run from OWNER_ID
 * to a node or component primary key.
 */
package com.garneza.tsm.node.dao.impl;

import com.garneza.tsm.base.persistence.support.LifeFiller;
import com.garneza.tsm.node.dao.DaoHelper;
import com.garneza.tsm.node.dao.NodeDao;
import com.garneza.tsm.node.domain.ConnectPermission;
import com.garneza.tsm.node.domain.Node;
import com.garneza.tsm.node.domain.NodeComponent;
import com.garneza.tsm.ui.page.PageBean;
import com.garneza.tsm.util.StringFormater;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Node DAO implementation.
 */
@Repository("nodeDao")
@Transactional(propagation = Propagation.REQUIRED)
public class NodeDaoImpl extends BaseDAOImpl<Node> implements NodeDao {
    /**
     * Fills the shared static template map, keyed by lowercased database product name; each
     * construction puts the same two entries again. The two {} placeholders take the table name,
     * then the constraint name.
     */
    public NodeDaoImpl() {
        dropFKSqls.put("mysql", "ALTER TABLE  {} DROP FOREIGN KEY {}");
        dropFKSqls.put("oracle", "ALTER TABLE {} DROP CONSTRAINT {}");
    }

    /**
     * Compared with the strings JDBC metadata returns; equals is case-sensitive, so these must
     * match the case the database reports.
     */
    private final String NODE_TABLE = "ND_NODE";
    private final String COMPONENT_TABLE = "ND_COMPONENT";
    private final String SEGMENT_TABLE = "ND_SEGMENT";
    private final String PK_COLUMN_NAME = "RES_ID";
    private final String FK_COLUMN_NAME = "OWNER_ID";

    /**
     * Passed to getImportedKeys, where null means the lookup is not narrowed by catalog or schema.
     */
    private String catalog;
    private String schema;
    /**
     * Drop-constraint template; when it is not set, deleteFk picks one from dropFKSqls on first
     * use and keeps it here.
     */
    private String dropFKSql;

    /**
     * set drop foreign key sql.
     * @param dropFKSql
     */
    public void setDropFKSql(String dropFKSql) {
        this.dropFKSql = dropFKSql;
    }

    private static final Map<String, String> dropFKSqls = new HashMap<String, String>();

    @Override
    public void initializeNode(Node node) {
        innerInitializeNode(node);
    }

    /**
     * Recurses through the whole child set, so every descendant's collections are loaded too; the
     * work grows with the size of the subtree.
     */
    protected void innerInitializeNode(Node node) {
        innerInitializeNodeWithoutChildNodes(node);

        for (Node child : node.getChildren()) {
            innerInitializeNode(child);
        }
    }

    @Override
    public void initializeNodeWithoutChildNodes(Node node) {
        innerInitializeNodeWithoutChildNodes(node);
    }

    /**
     * Loads the node's segment configurations, its components, each component's segment
     * configurations and its flows; the children collection is left as it is.
     */
    protected void innerInitializeNodeWithoutChildNodes(Node node) {
        Hibernate.initialize(node.getSegmentConfigurations());

        Hibernate.initialize(node.getComponents());

        for (NodeComponent component : node.getComponents()) {
            Hibernate.initialize(component.getSegmentConfigurations());
        }

        Hibernate.initialize(node.getFlows());
    }

    @Override
    public void initializeNodeSegments(Node node) {
        Hibernate.initialize(node.getSegmentConfigurations());
    }

    @Override
    public void removeNode(String nodeId) {
        // Checks existence first, so delete is only called for an id that maps to a stored node.
        Node node = getNode(nodeId);

        if (node != null) {
            delete(Node.class, nodeId);
        }
    }

    @Override
    public void updateNode(Node node) {
        // Unlike updateNodeAttributes, runs LifeFiller on the node before saving it.
        LifeFiller.fill(node);
        update(node);
    }

    @Override
    public void updateNodeAttributes(Node node) {
        update(node);
    }

    @Override
    public void updateNodeConnectPermission(String nodeId, ConnectPermission connectPermission) {
        // Loads the stored node and changes only its permission; the other stored fields are saved
        // as they are.
        Node node = findById(Node.class, nodeId);
        node.setConnectPermission(connectPermission);
        update(node);
    }

    @Override
    public Node getNode(String nodeId) {
        return findById(Node.class, nodeId);
    }

    @Override
    public List<Node> queryNode(String hql, PageBean pageBean) {
        // A null pageBean runs the HQL unpaged; otherwise queryWithPage applies the page.
        List<Node> nodes = null;
        if (pageBean != null) {
            nodes = queryNodeWithPage(hql, pageBean);
        } else {
            nodes = queryByHql(Node.class, hql);
        }
        return nodes;
    }

    protected List<Node> queryNodeWithPage(String hql, PageBean pageBean) {
        return queryWithPage(Node.class, hql, pageBean);
    }

    @Override
    public Node getNode(String nodeId, int depth, String[] nodeTypes) {
        // Builds a detached tree: the root and each kept descendant are initialized and get a
        // fresh empty children set, so only nodes matching nodeTypes within depth become children.
        // Depth 0 returns just the root; null means the id is unknown.
        Node node = getNode(nodeId);
        if (node == null) {
            return null;
        }
        innerInitializeNodeWithoutChildNodes(node);
        node.setChildren(new HashSet<Node>());
        // Maps each uri to its tree node so that a descendant can find its parent.
        Map<String, Node> nodeMap = new HashMap<String, Node>();
        nodeMap.put(node.getUri(), node);
        if (depth != 0) {
            List<Node> allNodes = queryNode(generateNodeSql(node, nodeTypes), null);
            for (Node nd : allNodes) {
                String uri = nd.getUri();
                // A negative depth keeps all descendants. For a URI starting with "/", split
                // yields one empty part plus one per segment. For example, "/a/b" gives 3 parts,
                // a child of "/a" when depth is 1 or more: the limit counts from node's own uri.
                if (depth < 0 || (uri != null && uri.split("/").length <= node.getUri().split("/").length + depth)) {
                    // The parent uri is the uri up to its last '/', e.g. '/a/b/c' gives '/a/b'.
                    // The query sorts by uri, so a parent comes before its children; if a parent
                    // was filtered out, for example by node type, its whole branch is skipped.
                    String parentUri = uri.substring(0, uri.lastIndexOf("/"));
                    Node parent = nodeMap.get(parentUri);
                    if (parent == null) {
                        continue;
                    }
                    innerInitializeNodeWithoutChildNodes(nd);
                    nd.setChildren(new HashSet<Node>());
                    parent.getChildren().add(nd);
                    nodeMap.put(nd.getUri(), nd);
                }
            }
        }
        return node;
    }

    protected String generateNodeSql(Node node, String[] nodeTypes) {
        StringBuffer sql = new StringBuffer();
        // like 'uri/%' matches descendants at every depth but not the node itself; depth is
        // filtered by the callers. Example: uri '/a' with types {x, y} gives ... where nd.uri like
        // '/a/%' and nd.nodeType in('x','y') and nd.deletedTime is null order by nd.uri.
        sql.append("select nd from Node nd where nd.uri like '");
        sql.append(DaoHelper.escapeHql(node.getUri()));
        sql.append("/%'");
        if (nodeTypes != null && nodeTypes.length > 0) {
            sql.append(" and nd.nodeType in(");
            // count puts a comma before every type except the first.
            int count = 0;
            for (String nodeType : nodeTypes) {
                if (count != 0) {
                    sql.append(',');
                }
                sql.append("'");
                sql.append(DaoHelper.escapeHql(nodeType));
                sql.append("'");
                count++;
            }
            sql.append(")");
        }
        sql.append(" and nd.deletedTime is null");
        // Sorting by uri puts each parent ahead of its descendants, which the tree-building
        // getNode needs to attach children.
        sql.append(" order by nd.uri");
        return sql.toString();
    }

    @Override
    public List<Node> getNodes(String nodeId, int depth, String[] nodeTypes) {
        // Returns a flat list: depth 0 gives only the node itself, a positive depth its
        // descendants down to that many levels, and a negative depth all descendants; the node
        // itself is included only for depth 0. An unknown id gives an empty list.
        Node node = getNode(nodeId);
        List<Node> nodes = new LinkedList<Node>();
        if (node == null) {
            return nodes;
        }
        if (depth != 0) {
            List<Node> allNodes = queryNode(generateNodeSql(node, nodeTypes), null);
            for (Node nd : allNodes) {
                String uri = nd.getUri();
                // For depth >= 0, a node without a uri is dropped. With root '/a' (2 parts) and
                // depth 1, '/a/b' (3 parts) stays and '/a/b/c' (4 parts) is skipped.
                if (depth >= 0 && (uri == null || uri.split("/").length > node.getUri().split("/").length + depth)) {
                    continue;
                }
                nodes.add(nd);
            }
        } else {
            nodes.add(node);
        }
        return nodes;
    }

    @Override
    public List<Node> getChildNodes(String nodeId, String[] nodeTypes, PageBean pageable) {
        // Direct children only, matched by parent id rather than by uri, and paged when pageable
        // is given.
        return queryNode(generateNodeSql(nodeId, nodeTypes), pageable);
    }

    protected String generateNodeSql(String nodeId, String[] nodeTypes) {
        StringBuffer sql = new StringBuffer();
        // There is no order by here, so the row order is left to the database.
        sql.append("select nd from Node nd where nd.parent.id ='");
        sql.append(DaoHelper.escapeHql(nodeId));
        sql.append("'");
        if (nodeTypes != null && nodeTypes.length > 0) {
            sql.append(" and nd.nodeType in(");
            int count = 0;
            for (String nodeType : nodeTypes) {
                if (count != 0) {
                    sql.append(',');
                }
                sql.append("'");
                sql.append(DaoHelper.escapeHql(nodeType));
                sql.append("'");
                count++;
            }
            sql.append(")");
        }
        sql.append(" and nd.deletedTime is null");
        return sql.toString();
    }

    @Override
    public List<Node> getNodes(String nodeId, ConnectPermission connectPermission, PageBean pageable) {
        return queryNode(generateNodeSql(nodeId, connectPermission), pageable);
    }

    protected String generateNodeSql(String nodeId, ConnectPermission connectPermission) {
        StringBuffer sql = new StringBuffer();
        sql.append("select nd from Node nd where nd.parent.id ='");
        sql.append(DaoHelper.escapeHql(nodeId));
        sql.append("' and nd.connectPermission = ");
        // The permission is written as its ordinal number, so the query depends on the enum
        // constants keeping the order in which they are stored.
        sql.append(connectPermission.ordinal());
        sql.append(" and nd.deletedTime is null");
        return sql.toString();
    }

    @Override
    public void checkAndDeleteNodeSegmentFk() throws SQLException {
        // Takes its own JDBC connection from the Hibernate session factory's connection provider
        // and hands it back in the finally block; the result set is closed before the connection.
        Session session = (Session) getEntityManager().getDelegate();
        SessionFactoryImpl sessionFactory = (SessionFactoryImpl) session.getSessionFactory();
        Connection connection = sessionFactory.getConnectionProvider().getConnection();
        try {
            DatabaseMetaData databaseMetadata = connection.getMetaData();
            ResultSet resultSet = databaseMetadata.getImportedKeys(catalog, schema, SEGMENT_TABLE);
            try {
                checkAndDeleteFks(connection, resultSet);
            } finally {
                resultSet.close();
            }
        } finally {
            sessionFactory.getConnectionProvider().closeConnection(connection);
        }
    }

    protected void checkAndDeleteFks(Connection connection, ResultSet resultSet) {

        try {
            while (resultSet.next()) {
                // getImportedKeys columns used: 3 referenced table, 4 referenced column, 7 foreign
                // key table, 8 foreign key column, 12 constraint name. Each matching key is
                // dropped at once, while the result set is still open.
                String data = resultSet.getString(3);
                // referenced table is the node table or the component table.
                if (data.equals(NODE_TABLE) || data.equals(COMPONENT_TABLE)) {
                    data = resultSet.getString(4);
                    // referenced column is the primary key column.
                    if (data.equals(PK_COLUMN_NAME)) {
                        data = resultSet.getString(7);
                        // foreign key table is the segment table.
                        if (data.equals(SEGMENT_TABLE)) {
                            data = resultSet.getString(8);
                            // foreign key column is the owner column.
                            if (data.equals(FK_COLUMN_NAME)) {
                                String fk = resultSet.getString(12);
                                deleteFk(connection, fk);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // A metadata error ends the scan and is printed, not rethrown, so the caller gets no
            // exception.
            e.printStackTrace();
        }
    }

    protected void deleteFk(Connection connection, String fk) {
        try {
            // The template is chosen once and stored in the field; later calls reuse it.
            if (dropFKSql == null) {
                // detect the database type.
                dropFKSql = dropFKSqls.get(connection.getMetaData().getDatabaseProductName()
                        .toLowerCase());
                // Product names other than mysql or oracle after lowercasing, e.g. 'PostgreSQL',
                // fall back to the MySQL template.
                if (dropFKSql == null) {
                    dropFKSql = dropFKSqls.get("mysql");
                }
            }
            // The statement text is built by substitution, so the PreparedStatement runs with no
            // bound parameters.
            String sql = StringFormater.format(dropFKSql, new Object[]{SEGMENT_TABLE, fk});
            PreparedStatement ps = connection.prepareStatement(sql);
            try {
                ps.execute();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            // A failed drop is printed, and the scan goes on with the next key.
            e.printStackTrace();
        }
    }
}

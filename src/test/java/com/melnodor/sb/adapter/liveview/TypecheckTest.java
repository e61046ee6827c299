/*
 * Each case builds one misconfigured adapter, places it alone in a new Container with the given
 * input schemas, and expects starting that container to throw TypecheckException. The helpers
 * publish and reliable set up LiveViewPublish so that each case changes only the setting under
 * test. Every call makes its own container, so one refusal cannot affect the next. Messages are
 * matched by substring, so the expected texts may be just part of a longer message.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.Container;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import org.junit.jupiter.api.Test;

/**
 * Configurations that the adapters refuse at typecheck, seen as the host sees them: start() fails
 * with the adapter's own message.
 */
public class TypecheckTest {

    /**
     * The operator is added under the name op with inputs as its input schemas; the query cases
     * without a query port pass none. The full message is also the failure text, so a mismatch
     * shows what the adapter actually said.
     */
    private static void assertRefused(String expected, Operator op, Schema... inputs) {
        Container c = new Container("tc");
        c.add("op", op, inputs);
        TypecheckException e = assertThrows(TypecheckException.class, c::start);
        assertTrue(e.getMessage().contains(expected), e.getMessage());
    }

    private static LiveViewPublish publish(String table) {
        LiveViewPublish p = new LiveViewPublish();
        p.setLvTableName(table);
        return p;
    }

    /**
     * Starts from a publisher to table T so that the table-name check passes and only the
     * reliable-publishing settings can be refused.
     */
    private static LiveViewPublish reliable(String pubName, String seqField, int ackPeriod) {
        LiveViewPublish p = publish("T");
        p.setReliablePub(true);
        p.setPubName(pubName);
        p.setSeqField(seqField);
        p.setAckPeriod(ackPeriod);
        return p;
    }

    @Test
    public void publishRefusesBadConfigurations() throws Exception {
        Schema plain = LiveViewTestSupport.schema("(id int, name string)");
        assertRefused("You must specify a table name", publish(null), plain);

        // The table name stays null, but with dynamic names the first input field is checked
        // instead; in plain that is id, an int, so it is refused.
        LiveViewPublish dynamic = publish(null);
        dynamic.setDynamicTableName(true);
        assertRefused("the first field must be a String", dynamic, plain);

        // name exists but holds a string, so the boolean check fires; missingDelete below names a
        // field that is absent, which gets a different message.
        LiveViewPublish delete = publish("T");
        delete.setDeleteField("name");
        assertRefused("Delete field name must be a boolean", delete, plain);

        LiveViewPublish missingDelete = publish("T");
        missingDelete.setDeleteField("gone");
        assertRefused("Delete field gone not present", missingDelete, plain);
    }

    @Test
    public void reliablePublishingNeedsNameSequenceAndAckPeriod() throws Exception {
        Schema withSeq = LiveViewTestSupport.schema("(id int, seq long, iseq int)");
        // The publisher name is null while seq and 100 are usable, so the name is the only thing
        // refused.
        assertRefused("long lived publisher name", reliable(null, "seq", 100), withSeq);
        assertRefused("Sequence field nope not present", reliable("p", "nope", 100), withSeq);
        // iseq is an int, so this shows that any other integer type is refused and only a long is
        // taken.
        assertRefused("Sequence number field iseq must be a Long", reliable("p", "iseq", 100), withSeq);
        // 99 is one below the period used in the other cases; the expected message ends with the
        // rejected value.
        assertRefused("Acknowledge period must be longer than 100 milliseconds: 99", reliable("p", "seq", 99), withSeq);
    }

    @Test
    public void queryNeedsTableAndSchema() throws Exception {
        LiveViewQuery noTable = new LiveViewQuery();
        noTable.setSchema0(LiveViewTestSupport.schema("(id int)"));
        assertRefused("You must specify a table name", noTable);

        // With a query port and no table name, the table check still fires; the input schema
        // carries the fields of a query port.
        LiveViewQuery portWithoutTableName = new LiveViewQuery();
        portWithoutTableName.setHasQueryPort(true);
        assertRefused("You must specify a table name", portWithoutTableName,
                LiveViewTestSupport.schema("(QueryName string, Select string, Query string, SnapshotOnly bool, Unregister bool)"));

        // The table name is set but no output schema is, and there are no inputs.
        LiveViewQuery noSchema = new LiveViewQuery();
        noSchema.setLvTableName("T");
        assertRefused("You must specify an output Schema", noSchema);
    }

    @Test
    public void deleteRefusesUriListAndMissingPredicate() throws Exception {
        LiveViewDelete list = new LiveViewDelete();
        list.setUri("lv://localhost:1,lv://localhost:2");
        // A comma-separated URI names several servers. The input schema is the one the delete
        // operator proposes for itself, so only the URI is wrong.
        assertRefused("LiveViewMultiConnection not supported for Delete", list, new LiveViewDelete().getProposedInputSchemas("d")[0]);

        // A default delete whose only input field is TableName is refused for having no predicate.
        assertRefused("Predicate", new LiveViewDelete(), LiveViewTestSupport.schema("(TableName string)"));
    }
}

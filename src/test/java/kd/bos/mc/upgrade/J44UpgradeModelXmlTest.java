/*
 * Checks that two upgrade enum values survive a JSON round trip through field-level custom
 * serializers, and that two JAXB-mapped lists keep their sorted order when written to XML and read
 * back. The JSON test puts both values in a small holder class whose annotated fields route
 * through the serializer pairs. The XML tests build TreeSets out of order and marshal them through
 * a shared helper that attaches a MarshallerListener. They then unmarshal with a fresh JAXBContext
 * and compare the resulting element order.
 */
package kd.bos.mc.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.mc.upgrade.serializer.ProcessCodeDeserializer;
import kd.bos.mc.upgrade.serializer.ProcessCodeSerializer;
import kd.bos.mc.upgrade.serializer.UpgradeModelDeserializer;
import kd.bos.mc.upgrade.serializer.UpgradeModelSerializer;
import kd.bos.mc.xml.MarshallerListener;
import kd.bos.mc.xml.seppkg.ptc.Ptc;
import kd.bos.mc.xml.seppkg.ptc.PtcList;
import kd.bos.mc.xml.seppkg.releasefile.Field;
import kd.bos.mc.xml.seppkg.releasefile.Patch;
import kd.bos.mc.xml.seppkg.releasefile.Product;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;

import org.junit.jupiter.api.Test;

class J44UpgradeModelXmlTest {

    /**
     * Holder class whose two public fields are what gets serialized; each JSONField annotation
     * makes fastjson use the named serializer and deserializer for that field instead of its
     * default enum handling.
     */
    public static class Step {
        @JSONField(serializeUsing = UpgradeModelSerializer.class, deserializeUsing = UpgradeModelDeserializer.class)
        public UpgradeModel model;
        @JSONField(serializeUsing = ProcessCodeSerializer.class, deserializeUsing = ProcessCodeDeserializer.class)
        public ProcessCode code;
    }

    @Test
    void upgradeModelAndProcessCodeGoToJsonAndBack() {
        Step step = new Step();
        step.model = UpgradeModel.PRE_INS_DATA;
        step.code = ProcessCode.DATACNETER_UPDATE;

        String json = JSON.toJSONString(step);
        // Exact string match, so key order counts too: the process code is written as the string
        // datacentersUpdate and the model as the number 16, with code ahead of model.
        assertEquals("{\"code\":\"datacentersUpdate\",\"model\":16}", json);
        Step back = JSON.parseObject(json, Step.class);
        assertEquals(UpgradeModel.PRE_INS_DATA, back.model);
        assertEquals(ProcessCode.DATACNETER_UPDATE, back.code);
        // Beyond equality, the restored constant must still report a data-centre update.
        assertTrue(back.code.isDcUpdate());
    }

    @Test
    void ptcListIsMarshalledInOrderWithEmptyAttributesAndReadBack() throws Exception {
        PtcList list = new PtcList();
        // Items are inserted out of order and two share the name scm, differing only by version;
        // they must compare as distinct, or the TreeSet would silently keep just one.
        list.setItems(new TreeSet<>(Arrays.asList(ptc("scm", "1.0.2"), ptc("fi", "2.0"), ptc("scm", "1.0.1"))));

        String xml = marshal(list);
        // No display name was set, yet the output must carry an empty displayName attribute rather
        // than leave it out; the whole XML is the failure message.
        assertTrue(xml.contains("displayName=\"\""), xml);
        PtcList back = (PtcList) JAXBContext.newInstance(PtcList.class).createUnmarshaller().unmarshal(new StringReader(xml));
        // Expected order is name first (fi before scm), then version (1.0.1 before 1.0.2), so the
        // unmarshalled set is still sorted the same way.
        assertEquals(List.of("fi 2.0", "scm 1.0.1", "scm 1.0.2"),
                back.getItems().stream().map(p -> p.getName() + " " + p.getVersion()).collect(Collectors.toList()));
    }

    @Test
    void releaseListKeepsProductsByNameAndPatchesNewestFirst() throws Exception {
        Field field = new Field();
        field.setName("fi_gl");
        // Versions 1.0, 3.0, 2.0 and 10.0 must come back as 10.0, 3.0, 2.0, 1.0: newest first and
        // numeric, since a plain descending string order would give 3.0, 2.0, 10.0, 1.0.
        field.setPatches(new TreeSet<>(Arrays.asList(patch("1.0", "t1"), patch("3.0", "t3"), patch("2.0", "t2"), patch("10.0", "t10"))));
        Product fi = new Product();
        fi.setName("fi");
        fi.setFields(new ArrayList<>(List.of(field)));
        Product bos = new Product();
        bos.setName("bos");
        SepReleaseList list = new SepReleaseList();
        // bos has no fields set, yet it still sorts ahead of fi by name.
        list.setProducts(new TreeSet<>(Arrays.asList(fi, bos)));

        SepReleaseList back = (SepReleaseList) JAXBContext.newInstance(SepReleaseList.class).createUnmarshaller()
                .unmarshal(new StringReader(marshal(list)));

        assertEquals(List.of("bos", "fi"), back.getProducts().stream().map(Product::getName).collect(Collectors.toList()));
        // last() is fi because products are ordered by name, and get(0) is its single fi_gl field.
        TreeSet<Patch> patches = back.getProducts().last().getFields().get(0).getPatches();
        assertEquals(List.of("10.0", "3.0", "2.0", "1.0"), patches.stream().map(Patch::getVer).collect(Collectors.toList()));
        // first() is the newest patch, 10.0, and it must still hold its own modify time t10.
        assertEquals("t10", patches.first().getModifyTime());
    }

    /**
     * Builds the context from the root's runtime class, so any JAXB root type works; the listener
     * is set before marshal so it applies to the whole document.
     */
    private static String marshal(Object root) throws Exception {
        Marshaller marshaller = JAXBContext.newInstance(root.getClass()).createMarshaller();
        marshaller.setListener(new MarshallerListener());
        StringWriter out = new StringWriter();
        marshaller.marshal(root, out);
        return out.toString();
    }

    private static Ptc ptc(String name, String version) {
        Ptc ptc = new Ptc();
        ptc.setName(name);
        ptc.setVersion(version);
        return ptc;
    }

    private static Patch patch(String ver, String modifyTime) {
        Patch patch = new Patch();
        patch.setVer(ver);
        patch.setModifyTime(modifyTime);
        return patch;
    }
}

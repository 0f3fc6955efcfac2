/*
 * Checks an Android manifest in the working directory against a template XML and reports, or with
 * -edit repairs, whatever the template has that the manifest lacks. The template is loaded from
 * the classpath or else from res/source.xml. main reads the manifest's package and then calls op,
 * which walks the template tree recursively. op pairs each template element with a manifest child
 * through getElementWithSource and compares their attributes with equalsElement. Template names
 * are rewritten to the manifest's package before any comparison, and missing elements are cloned
 * in while wrong attributes are overwritten. If op counted any error, the edited tree is written
 * to edited_AndroidManifest.xml.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.VisitorSupport;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class Main {

    /**
     * Set only by the -edit argument; fixElement, fixAttribute and saveXML return early while it
     * is false, so a plain run only prints findings.
     */
    private boolean blnCanEdit = false;
    /**
     * Counts missing elements and mismatched attributes found by op; at zero main prints the pass
     * message and nothing is saved.
     */
    private int nErrorCount = 0;
    /**
     * Package read from the manifest root and substituted into every template name; it must be set
     * before op, since getElementWithSource and getElementName both use it.
     */
    private String strPackage = null;

    public static void main(String[] args) {
        SAXReader xmlReader = new SAXReader();
        Document documentSource = null;
        Document documentDist = null;
        try { //放在jar里面
            // The path is resolved relative to Main's package, which for the default package is
            // res/source.xml at the classpath root; a missing resource gives a null stream, and
            // the failure lands in the catch.
            InputStream is = Main.class.getResourceAsStream("res/source.xml");
            Reader reader = new InputStreamReader(is);
            documentSource = xmlReader.read(reader);
            reader.close();
        } catch (Exception e) {
            System.out.println("Load JAR error. ");
        }

        // Falls back to the same relative path on disk when the classpath copy could not be read.
        if (documentSource == null) { //放在配置目录下面
            try {
                File f = new File("res/source.xml");
                documentSource = xmlReader.read(f);
            } catch (Exception e) {
                System.out.println("load JAR error. ");
            }
        }
        try { //要加载的用户AndroidManifest.xml
            File file = new File("AndroidManifest.xml");
            documentDist = xmlReader.read(file);
        } catch (Exception e) {
            System.out.println("Load manifest file error. ");
        }

        // Either document missing ends the run after its printed message, with nothing checked.
        if (documentDist == null) {
            return;
        }
        if (documentSource == null) {
            return;
        }
        Element rootSource = documentSource.getRootElement();
        Element rootDist = documentDist.getRootElement();
        Main checker = new Main();
        String arg;
        // Only -edit is recognised; any other argument is ignored.
        for (int i = 0; i < args.length; i++) {
            arg = args[i];
            if (arg.equals("-edit")) {
                checker.blnCanEdit = true;
                break;
            }
        }
        // Must run before op so that name rewriting has the manifest's package.
        checker.strPackage = checker.getPackage(rootDist);
        checker.op(rootSource, rootDist);
        String serviceReceive_Public = "com.xiaomi.mipush.RECEIVE_MESSAGE";
        String serviceError = "com.xiaomi.mipush.ERROR";
        // Both searches run on the manifest after op, so with -edit they also see elements op just
        // inserted.
        boolean isServiceOK = checker.checkService(rootDist, serviceReceive_Public);
        boolean isErrorService = checker.checkService(rootDist, serviceError);
        if (!isServiceOK) {
            if (checker.blnCanEdit) {
                System.out.println("FIX wrong Attribute: " + serviceReceive_Public);
            } else {
                System.out.println("Wrong Attribute: " + serviceReceive_Public);
            }
        }
        if (!isErrorService) {
            if (checker.blnCanEdit) {
                System.out.println("FIX wrong Attribute: " + serviceError);
            } else {
                System.out.println("Wrong Attribute: " + serviceError);
            }
        }

        // nErrorCount is raised only inside op; the two service checks above print a message but
        // do not change it.
        if (checker.nErrorCount == 0) {
            System.out.println("Check pass. no error.");
        } else {
            checker.saveXML(documentDist, null);
        }
    }

    /**
     * Here, all processing function
     *
     * @param elementSource a standard xml file as source
     * @param elementDist   current edit xml file as dist, checked file
     */
    private void op(Element elementSource, Element elementDist) {
        // Each template child is looked up among the children of the manifest element at the same
        // depth, and a matched pair recurses so the whole template subtree is checked level by
        // level.
        Iterator<Element> eleIt = elementSource.elementIterator();
        Element ele, distEle;
        while (eleIt.hasNext()) {
            ele = eleIt.next();
            distEle = getElementWithSource(elementDist, ele);
            if (distEle == null) { //miss element
                nErrorCount++;
                if (blnCanEdit) {
                    System.out.println("FIX Element: " + getElementName(ele));
                    fixElement(elementDist, ele);
                } else {
                    System.out.println("Wrong Element: " + getElementName(ele));
                }
                // A freshly inserted clone is not recursed into, because it is already a full copy
                // of the template subtree.
                continue;
            }
            boolean same = equalsElement(ele, distEle);
            if (!same) {//wrong attribute
                nErrorCount++;
                if (blnCanEdit) {
                    System.out.println("FIX Attribute: " + getElementName(ele));
                    // fixAttribute copies every template attribute except name, so afterwards the
                    // pair would compare equal.
                    fixAttribute(ele, distEle);
                } else {
                    System.out.println("Wrong Attribute: " + getElementName(ele));
                }
            }
            //go on tree search
            op(ele, distEle);
        }
    }

    /**
     * This method only support matching the same key in source, doesnt support regular
     */
    private boolean equalsElement(Element elementA, Element elementB) {
        // Elements with different tag names never match.
        String nameA = elementA.getName();
        String nameB = elementB.getName();
        if (!nameA.equals(nameB)) {
            return false;
        }
        String name, value;
        Iterator<Attribute> it = elementA.attributeIterator();
        while (it.hasNext()) {
            Attribute attr = it.next();
            name = attr.getName();
            // name is skipped because matching on it, with the package rewritten, already happened
            // in getElementWithSource.
            if (name.equals("name")) { //Attribute name here need deal specially. only support match the same type.
                continue;
            }
            value = attr.getText();
            // An attribute missing from B gives null, and value.equals(null) is false, so the pair
            // differs; attributes present only on B are never checked.
            String dest = elementB.attributeValue(name);
            if (!value.equals(dest)) {
                return false;
            }
        }
        return true;
    }

    /**
     * return node according to source , building regular and search
     */
    private Element getElementWithSource(Element tree, Element element) {
        // The match key is the name attribute with the package rewritten, or for an element
        // without a name, its action name when it is an intent-filter. For example, with
        // strPackage "com.example.app", the template name "com.xiaomi.mipushdemo.X" becomes
        // "com.example.app.X".
        String eleName = element.getName();
        String eleText = element.attributeValue("name");
        String attText = null;
        String attText2 = null;
        if (eleText != null) {
            // The template's package is replaced as plain text. A null strPackage (root not
            // "manifest") makes this call throw.
            attText = eleText.replace("com.xiaomi.mipushdemo", strPackage);
        } else {
            attText2 = getActionName(element);
        }
        Iterator<Element> objectIt = tree.elementIterator();
        while (objectIt.hasNext()) {
            Element ele = objectIt.next();
            String n = ele.getName();
            if (!n.equals(eleName)) {
                continue;
            }
            // Any application child matches on its tag alone, so its name is never compared.
            if (n.equals("application")) {
                return ele;
            }
            String a = ele.attributeValue("name");
            String a2 = null;
            if (a == null) {
                a2 = getActionName(ele);
            }
            // A name match and an action-name match are tried in turn, and the first manifest
            // child satisfying either is returned.
            if (attText != null && a != null) {
                if (attText.equals(a)) {
                    return ele;
                }
            }
            if (attText2 != null && a2 != null) {
                if (attText2.equals(a2)) {
                    return ele;
                }
            }
            // An element with neither a name nor an action name matches the first same-tag child
            // that also lacks both.
            if (attText == null && attText2 == null && a == null && a2 == null) {
                return ele;
            }
        }
        return null;
    }

    /**
     * get the "name" attribute text
     */
    private String getElementName(Element element) {
        // Returns null when there is no name attribute, which callers use to skip the element.
        Attribute attr = element.attribute("name");
        if (attr == null) {
            return null;
        }
        String text = attr.getText();
        if (text == null) {
            return null;
        }
        // Same substitution as in getElementWithSource, so the names printed, compared in
        // checkService and written by fixElement all carry the manifest's own package.
        String ret = text.replace("com.xiaomi.mipushdemo", strPackage);
        return ret;
    }

    // name of the action inside an intent-filter, used to tell intent-filters apart
    private String getActionName(Element element) {
        String eleName = element.getName();
        // Only an intent-filter yields a value, taken from its first action child.
        if (eleName.equals("intent-filter")) {
            Element ele = element.element("action");
            if (ele == null) {
                return null;
            }
            Attribute a = ele.attribute("name");
            if (a == null) {
                return null;
            }
            return a.getText();
        }
        return null;
    }

    /**
     * fix miss element by source
     */
    private void fixElement(Element parent, Element child) {
        if (!blnCanEdit) {
            return;
        }
        // dom4j's elements() list is backed by the parent, so adding to it inserts into the tree.
        List<Element> contents = parent.elements();
        // Cloned so that the source document is left untouched and the rewritten names apply only
        // to the copy.
        Element ele = (Element) child.clone();
        // The names of nested elements carry the template's package too, so each one is rewritten.
        ele.accept(new VisitorSupport() {
            // The visitor also reaches the clone's root, so its own name is rewritten too.
            public void visit(Element e) {
                String name = getElementName(e);
                if (name != null) {
                    Attribute attr = e.attribute("name");
                    attr.setText(name);
                }
            }
        });
        // Index 0 places the inserted element before the parent's existing children.
        contents.add(0, ele);
    }

    /**
     * fix wrong attribute by source
     */
    private void fixAttribute(Element src, Element dist) {
        if (!blnCanEdit) {
            return;
        }
        String name, text;
        Iterator<Attribute> it = src.attributeIterator();
        while (it.hasNext()) {
            Attribute attr = it.next();
            name = attr.getName();
            text = attr.getText();
            // The QName is kept so an added attribute keeps its namespace prefix, as with
            // android:exported.
            QName qname = attr.getQName();
            if (name.equals("name")) {
                continue;
            }
            // Looked up by local name, so an existing attribute is overwritten in place and keeps
            // its own namespace.
            Attribute attribute = dist.attribute(name);
            if (attribute == null) {
                dist.addAttribute(qname, text);
                continue;
            }
            attribute.setText(text);
        }
    }

    /**
     * Depth-first search of all descendants, comparing each package-rewritten name with target and
     * stopping at the first hit.
     */
    private boolean checkService(Element elementSource, String target) {
        Iterator<Element> eleIt = elementSource.elementIterator();
        Element ele;
        String elementName;
        boolean flag;
        while (eleIt.hasNext()) {
            ele = eleIt.next();
            elementName = getElementName(ele);
            if (elementName != null && elementName.equals(target)) {
                return true;
            }
            flag = checkService(ele, target);
            if (flag) {
                return true;
            }
        }
        return false;
    }

    private void saveXML(Document document, String url) {
        if (!blnCanEdit) {
            return;
        }
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            // Output goes to a fixed file in the working directory; AndroidManifest.xml itself is
            // not rewritten.
            XMLWriter writer = new XMLWriter(new FileWriter("edited_AndroidManifest.xml"), format);
            writer.write(document);
            writer.close();
            System.out.println("Fix:" + nErrorCount + ",  save as edited_AndroidManifest.xml");
        } catch (IOException e) {
            System.out.println("Save error. Please contact us");
        }
    }

    private String getPackage(Element element) {
        String eleName = element.getName();
        // A root other than manifest gives null, and the later name rewriting then throws.
        if (!eleName.equals("manifest")) {
            return null;
        }
        String ret = element.attributeValue("package");
        // Without a package attribute (the namespace is set in the build files), names take the
        // ${applicationId} placeholder, which the build fills in with the app's id.
        if (ret == null) {
            ret = "${applicationId}";
        }
        return ret;
    }

}

package psdi.iface.stax;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import psdi.iface.mic.MicUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Splits an XML document read from an <link>InputStream</link> into blocks at
 * the elements selected by an xpath expression.
 * The document header, ie the data of the xml preceding the repeat element,
 * is cached and written around every block.
 *
 */

public class EventStAXSplitter {
  private static XMLInputFactory ipFactory = XMLInputFactory.newInstance();
  private static XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
  private static XMLEventFactory eventFactory = XMLEventFactory.newInstance();

  static {
    // External entities are switched off for every reader this shared factory creates, so entity
    // references in the input are never resolved from outside the document.
    ipFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }

  private List<XMLEvent> tailList = null;
  private List<XMLEvent> headerList = new ArrayList<XMLEvent>();
  private XMLSplitListener listener = null;
  private boolean continueSplit = true;
  private int blockIndex = 0;
  String outputCharEncoding;

  /**
   * Constructs the splitter that notifies the given listener of each split.
   */
  public EventStAXSplitter(XMLSplitListener listener) throws MXException {
    if (listener == null) {
      throw new MXApplicationException("iface", "nulllistener");
    }
    this.listener = listener;
  }

  /**
   * Split an XML InputStream at the rows specified by the xpath expression
   * <p>
   *
   * @param xmlStream A xml document as an InputStream
   * @param expr The xpath that selects the nodes that must be split
   * @exception psdi.util.MXException
   */
  public void split(InputStream xmlStream, XPathExpression expr) throws MXException {
    if (expr.isAttributeExpr()) {
      String params[] = { expr.toString() };
      throw new MXApplicationException("iface", "invalidxpath", params);
    }
    try {
      XMLEventReader reader = ipFactory.createXMLEventReader(xmlStream);
      listener.splitStart();
      traverseToRepeatBlock(reader, expr);
      listener.splitEnd();
    }
    catch (XMLStreamException xmlstre) {
      throw new MXApplicationException("iface", "xmlstrm", xmlstre);
    }
  }

  /**
   * This methods traverses the root element until the element provided in
   * expression reached.<br>
   * Also note that we are traversing the path one step at a time.<br>
   * Up on successfully reaching the element all the processing elements are
   * cached so they might be later on re-used in the writing splits.<br>
   *
   * @param reader
   * @param xpathExpr
   * @throws XMLStreamException
   * @throws MXException
   */
  private void traverseToRepeatBlock(XMLEventReader reader, XPathExpression xpathExpr) throws XMLStreamException, MXException {
    List<QName> path = xpathExpr.getPath();
    int pathElementCount = path.size();
    Stack<QName> nonPathTags = new Stack<QName>();
    Stack<QName> pathTags = new Stack<QName>();
    int i = 0;
    // The path must hold at least one step, and the first start element of the document must match
    // that first step.
    QName currMatchNode = path.get(i);
    boolean rootElement = true;
    boolean endNode = false;
    XMLEvent event = null;
    boolean headerBlock = true;
    while (reader.hasNext()) {
      event = reader.nextEvent();
      // The encoding named in the source declaration is kept so each block can be written in the
      // same encoding; without a declaration the writer's default is used.
      if (event.isStartDocument() && ((StartDocument) event).encodingSet()) {
        outputCharEncoding = ((StartDocument) event).getCharacterEncodingScheme();
      }
      if (event.isStartElement()) {
        QName qname = ((StartElement) event).getName();
        if (rootElement) {
          if (!qname.equals(currMatchNode)) {
            MicUtil.INTEGRATIONLOGGER.error("The XPATH expression is ::" + xpathExpr);
            String params[] = { currMatchNode.toString(), qname.toString() };
            MicUtil.INTEGRATIONLOGGER.error(currMatchNode.toString() + "--------------" + qname);
            throw new MXApplicationException("iface", "invalidExpression", params);
          }
          rootElement = false;
          pathTags.push(qname);
          // After the root matches, the next step becomes the target, so the path needs at least a
          // second step to go past the root.
          currMatchNode = path.get(++i);
        }
        else if (i < (pathElementCount - 1)) {
          if (!qname.equals(currMatchNode)) {
            // Elements off the path are pushed here so that their end tags pop this stack and
            // leave the path position alone.
            nonPathTags.push(qname);
          }
          else if (qname.equals(currMatchNode)) {
            // An element named like the next step but nested inside an off-path element is not on
            // the path, so it is treated as off-path as well.
            if (!nonPathTags.empty()) {
              nonPathTags.push(qname);
            }
            else {
              pathTags.push(qname);
              currMatchNode = path.get(++i);
            }
          }
        }
        else if (i == (pathElementCount - 1)) {
          // The first start of the last path step ends the header. This event is not added to
          // headerList, because the loop breaks before the add below.
          if (qname.equals(currMatchNode) && nonPathTags.empty()) {
            pathTags.push(qname);
            endNode = true;
            // We are done processing of head ...
            headerBlock = false;
            // Only the first match builds the closing tags, so every block gets the same closing
            // tags.
            cacheTailTags(pathTags);
          }
          else {
            // Non repeat Xml Nodes within the repeat block
            nonPathTags.push(qname);
          }
        }
      }
      else if (event.isEndElement()) {
        if (nonPathTags.size() > 0) {
          // we are done with processing some element not in path - the non repeat
          // block
          nonPathTags.pop();
        }
        else {
          pathTags.pop();
          // The end of a path element steps back one level, while the end of a finished repeat
          // element keeps the same step so a later sibling can match it again.
          if (!endNode) {
            --i;
          }
          else {
            endNode = false;
          }
          currMatchNode = path.get(i);
          MicUtil.INTEGRATIONLOGGER.debug(i + " " + currMatchNode);
        }
      }
      if (!headerBlock) {
        break;
      }
      headerList.add(event);
    }
    // When the loop breaks, event is the first repeat element's StartElement, and it opens the
    // first block. A document without a repeat element gives no blocks.
    if (!headerBlock) {
      populateRepeatBlocks((StartElement) event, reader);
    }
  }

  /**
   * This drops the repeat element itself, then pops the rest innermost first. For example, a/b/c
   * becomes </b></a> followed by the end of the document.
   */
  private void cacheTailTags(Stack<QName> headerStack) {
    headerStack.pop();
    tailList = new ArrayList<XMLEvent>(headerStack.size());
    while (!headerStack.empty()) {
      QName startElemName = headerStack.pop();
      tailList.add(eventFactory.createEndElement(startElemName, null));
    }
    tailList.add(eventFactory.createEndDocument());
  }

  /**
   * Compile the xml for each split and raise a notification
   *
   * @param splitStartEvent
   * @param reader
   * @throws XMLStreamException
   * @throws MXException
   */
  private void populateRepeatBlocks(StartElement splitStartEvent, XMLEventReader reader) throws XMLStreamException, MXException {
    boolean endOfProcessing = false;
    // Block numbers start at 1 for each split.
    blockIndex = 0;
    // Splitting also stops as soon as the listener returns false for a block.
    while (reader.hasNext() && !endOfProcessing && this.continueSplit) {
      boolean endOfBlock = false;
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      XMLEventWriter writer = outputCharEncoding == null ? outputFactory.createXMLEventWriter(bo) : outputFactory.createXMLEventWriter(bo, outputCharEncoding);
      prepareHeaderStart(writer);
      writer.add(splitStartEvent);
      // The opening repeat tag is already written, so the count starts at 0. Same-named nested
      // elements raise it, and -1 marks the block's own end tag. For <row><row/></row>, the inner
      // start gives 1, the inner end 0 and the outer end -1.
      int repeatSplitTagCount = 0;
      blockIndex++;
      while (!endOfBlock) {
        XMLEvent event = reader.nextEvent();
        writer.add(event);
        if (event.isStartElement()) {
          if (event.asStartElement().getName().equals(splitStartEvent.getName())) {
            repeatSplitTagCount++;
          }
        }
        else if (event.isEndElement()) {
          if (event.asEndElement().getName().equals(splitStartEvent.getName())) {
            repeatSplitTagCount--;
          }
          if (repeatSplitTagCount == -1) {
            endOfBlock = true;
            // Events between blocks, such as whitespace or comments, are read and dropped, so they
            // appear in no block.
            XMLEvent nextBlockEvent = reader.nextEvent();
            while (!nextBlockEvent.isStartElement() && !nextBlockEvent.isEndElement()) {
              nextBlockEvent = reader.nextEvent();
            }
            // The next start element opens the next block, whatever its name.
            if (nextBlockEvent.isStartElement()) {
              splitStartEvent = (StartElement) nextBlockEvent;
            }
            else if (nextBlockEvent.isEndElement()) {
              // An end element here means the parent of the repeat elements has closed, so no more
              // blocks follow.
              endOfProcessing = true;
            }
          }
        }
      }
      // Each block is wrapped in the cached header and closing tags, so it is a complete document
      // on its own.
      prepareHeaderEnd(writer);
      writer.close();
      byte[] xmlBlock = bo.toByteArray();
      fireSplitEvent(xmlBlock, blockIndex);
    }
  }

  public int getCurrentBlockIndex() {
    return this.blockIndex;
  }

  private void fireSplitEvent(byte[] xmlBlock, int index) throws MXException {
    // The listener's return value decides whether the next block is produced.
    this.continueSplit = listener.splitPerformed(xmlBlock, index);
    if (!this.continueSplit && MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
      MicUtil.INTEGRATIONLOGGER.debug("stopping splitting at index " + index + " as splitPerformed returned false");
    }
  }

  private void prepareHeaderStart(XMLEventWriter writer) throws XMLStreamException {
    for (int i = 0; i < this.headerList.size(); i++) {
      writer.add(headerList.get(i));
    }
  }

  private void prepareHeaderEnd(XMLEventWriter writer) throws XMLStreamException {
    for (int i = 0; i < tailList.size(); i++) {
      writer.add(tailList.get(i));
    }
  }
}
